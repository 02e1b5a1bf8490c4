/*
 * Stores the store login (a user name and a Base64-encoded token) in a settings.xml file under the
 * plugin state location. It also keeps the user id, display name and role taken from an
 * IAuthorization. loadCredentials fills the in-memory fields from the file. saveCredentials writes
 * the file first and updates the fields only if the write succeeds. authenticated records the
 * result of a sign-in. Registered IStoreCredentialsListener objects get two separate events:
 * credentialsChanged when user name or token change, and authenticationChanged when the identity
 * or role change.
 */
package com.cyderex.ide.store.core;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.base.ListenerList;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.dom4j.FastDocumentFactory;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IAuthorization.Role;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

final class StoreCredentialsHandler {

  private DocumentFactory docFactory;
  private StoreCore storeCore;
  /**
   * user and token mirror the settings file after a load or successful save; userId, displayName
   * and role are set only by authenticated or reset by an empty-user save, and role stays
   * PUBLIC_USER until then.
   */
  private String user;
  private String token;
  private String userId;
  private String displayName;
  private Role role = Role.PUBLIC_USER;
  private final ListenerList<IStoreCredentialsListener> listeners = new ListenerList<>();

  public StoreCredentialsHandler(StoreCore storeCore) {
    this.docFactory = new FastDocumentFactory.Builder().build();
    this.storeCore = storeCore;
  }

  /**
   * Fires no events. When the file is missing or unreadable, or holds an empty user name, user
   * falls back to the startup plugin's credentials name while token keeps whatever load returned,
   * which is "" in the missing or unreadable case.
   */
  void loadCredentials() {
    ImmutablePair<String, String> credentials = load();
    user = credentials.first;
    token = credentials.second;
    if (Strings.isNullOrEmpty(user)) {
      user = WRUIStartupPlugin.getCredentialsInfo().name;
    }
  }

  /**
   * A failed write leaves the previous user and token in memory and fires nothing. A null or empty
   * user name is treated as signing out.
   */
  void saveCredentials(String user, String token) {
    if (save(user, token)) {
      this.user = user;
      this.token = token;
      notifyCredentialsChanged();
      // Credentials-changed listeners run first, then the identity is dropped and
      // authentication-changed listeners run.
      if (Strings.isNullOrEmpty(user)) {
        this.userId = null;
        this.role = Role.PUBLIC_USER;
        notifyAuthenticationChanged();
      }
    }
  }

  /**
   * Leaves user and token alone and fires only authenticationChanged.
   */
  void authenticated(IAuthorization auth) {
    this.userId = auth.getUserId();
    this.role = auth.getRole();
    this.displayName = auth.getDisplayName();
    notifyAuthenticationChanged();
  }

  /**
   * Does nothing, and fires nothing, when no settings file exists; otherwise user and token become
   * "" rather than null.
   */
  void clearCredentials() {
    if (getSettingsFile().exists()) {
      getSettingsFile().delete();
      this.user = "";
      this.token = "";
      notifyCredentialsChanged();
    }
  }

  String getUsername() {
    return user;
  }

  String getToken() {
    return this.token;
  }

  String getDisplayName() {
    return this.displayName;
  }

  Role getRole() {
    return this.role;
  }
  
  String getUserId() {
    return this.userId;
  }

  /**
   * Writes the XML settings/username/token tree and replaces the whole file in UTF-8, for example
   * token "abc" stored as "YWJj". Failures are logged and reported as false, so callers never see
   * an exception.
   */
  private boolean save(String username, String token) {
    Document doc = docFactory.createDocument();
    Element root = doc.addElement("settings");
    root.addElement("username").setText(username);
    try {
      root.addElement("token").setText(encode(token));
    } catch (UnsupportedEncodingException e) {
      Logs.logError(e, "Unable to store credentials", storeCore.getBundle());
      return false;
    }
    try {
      String content = Documents.toString(doc);
      Files.write(content, getSettingsFile(), Charsets.UTF_8);
      return true;
    } catch (IOException e) {
      Logs.logError(e, "Unable to store credentials", storeCore.getBundle());
      return false;
    }
  }

  /**
   * Returns a pair of empty strings when the file is absent or cannot be read or parsed, so
   * callers never receive null from here.
   */
  private ImmutablePair<String, String> load() {
    if (!getSettingsFile().exists()) {
      return ImmutablePair.of("", "");
    }
    try {
      Document doc = Documents.parse(Files.asCharSource(getSettingsFile(), Charsets.UTF_8), StoreCore.getDefault().getDocumentFactory());
      return ImmutablePair.of(doc.valueOf("/settings/username"), 
        decode(doc.valueOf("/settings/token")));
    } catch (IOException e) {
      Logs.logError(e, "Unable to load credentials", storeCore.getBundle());
      return ImmutablePair.of("", "");
    } catch (DocumentException e) {
      Logs.logError(e, "Unable to load credentials", storeCore.getBundle());
      return ImmutablePair.of("", "");
    }
  }

  /**
   * The UTF-8 charset is required on every Java platform, so the declared exception is not
   * expected in practice.
   */
  private String encode(String password) throws UnsupportedEncodingException {
    return new String(Base64.encodeBase64(password.getBytes("UTF-8")), "UTF-8");
  }

  private String decode(String password) throws UnsupportedEncodingException {
    return new String(Base64.decodeBase64(password.getBytes("UTF-8")), "UTF-8");
  }

  /**
   * Rebuilt on each call from the plugin state location.
   */
  private File getSettingsFile() {
    return new File(storeCore.getStateLocation().toFile(), "settings.xml");
  }

  void addListener(IStoreCredentialsListener listener) {
    listeners.add(listener);
  }

  void removeListener(IStoreCredentialsListener listener) {
    listeners.remove(listener);
  }

  /**
   * Listeners are called on the caller's thread, in the order the list yields them.
   */
  private void notifyCredentialsChanged() {
    for (IStoreCredentialsListener listener : listeners) {
      listener.credentialsChanged();
    }
  }
  
  private void notifyAuthenticationChanged() {
    for (IStoreCredentialsListener listener : listeners) {
      listener.authenticationChanged();
    }
  }
}
