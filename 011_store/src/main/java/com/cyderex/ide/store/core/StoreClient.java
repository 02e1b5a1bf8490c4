/*
 * Lets the IDE list, publish, moderate and download add-ons from a remote store by posting
 * SOAP-style XML over Apache Commons HttpClient. Each operation builds a method element with
 * createRequest, which may add the stored user and token and always adds the tool version and
 * build id. It serialises the envelope and passes it to createHttpSender, which makes a plain or
 * multipart POST to either the Commons or the Edit endpoint. Most operations then check the HTTP
 * status and any SOAP fault, then cut the payload element out of the envelope and load it into a
 * model document. Every request shares one lazily created HttpClient and the credentials provider
 * set on this instance, and the response is closed in a finally block once it has been read.
 */
package com.cyderex.ide.store.core;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.CharSource;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.base.http.HttpResponse;
import com.cyderex.commons.base.http.HttpResponseAttachment;
import com.cyderex.commons.base.http.HttpResponseMessage;
import com.cyderex.commons.base.http.HttpSender;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.base.soap.SoapDocuments;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.net.Proxies;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IAuthorizations;
import com.cyderex.ide.store.core.model.IDescription;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IProfile;
import com.cyderex.ide.store.core.model.IReleaseNotes;
import com.cyderex.ide.store.core.model.IReview;
import com.cyderex.ide.store.core.model.IReviews;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IToolVersions;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.IModelProperty;
import com.cyderex.mf.core.ModelReader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.runtime.CoreException;

/**
 * Apart from the base address, the shared client and the credentials provider, the class keeps no
 * per-request state: each method reads the user name, token and tool version from StoreCore when
 * it is called, so a change made there applies to the next request without rebuilding the client.
 */
final class StoreClient {

    /**
     * Used as a plain string prefix; both endpoint addresses are made by appending a fixed path to
     * it, so a trailing slash here would give a double slash before "Public".
     */
    private final String baseAddress;

    /**
     * Volatile so that the unsynchronised first read in getHttpClient sees a fully built client
     * once another thread has published it; that read is what makes the double-checked locking
     * work.
     */
    private volatile HttpClient httpClient;

    /**
     * Read afresh by createHttpSender on every call and passed to HttpClient as a protocol
     * parameter; it stays null until setCredentialsProvider is called, and senders are then built
     * with a null provider.
     */
    private CredentialsProvider credentialsProvider;

    /**
     * Only stores the address; no connection is opened and no client is made until the first
     * request calls getHttpClient.
     */
    StoreClient(String address) {
        this.baseAddress = address;
    }

    /**
     * Creates the shared client on first use with double-checked locking, so concurrent first
     * calls build at most one client. The multi-threaded connection manager lets that single
     * client serve requests from several threads at once.
     */
    private HttpClient getHttpClient() {
        // Reading the volatile field once into a local means the common path, where the client
        // already exists, costs one volatile read and takes no lock.
        HttpClient result = httpClient;
        if (result == null) {
            synchronized (this) {
                // Read again under the lock because another thread may have created the client
                // between the first check and entering the synchronized block.
                result = httpClient;
                if (result == null) {
                    // Assigns the field and the local together, so this thread returns the same
                    // instance it has just published.
                    httpClient = result = new HttpClient(new MultiThreadedHttpConnectionManager());
                }
            }
        }
        return result;
    }

    /**
     * Affects only senders built after this call, because createHttpSender reads the field each
     * time it builds a request; senders already built keep the provider they were given.
     */
    void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * The read-only queries and both login calls in this class post here, while every call that
     * changes data on the server posts to the Edit address.
     */
    String getCommonsAddress() {
        return baseAddress + "/Public/Commons.do";
    }

    /**
     * Target of every method here that creates, changes, deletes, approves or votes, including the
     * uploads of item and version files.
     */
    String getEditAddress() {
        return baseAddress + "/Public/Edit.do";
    }

    /**
     * Fetches the whole catalogue. The request is signed only when both a user name and a token
     * are stored, so a user who is not signed in still gets a listing from an unsigned request.
     */
    IStore getItems() throws IOException, DocumentException, CoreException,
            StoreException {
        boolean authenticationValidation = false;
        if (!Strings.isNullOrEmpty(StoreCore.getDefault().getStoreUsername())
                && !Strings.isNullOrEmpty(StoreCore.getDefault()
                .getStoreToken())) {
            authenticationValidation = true;
        }
        // getDocument climbs from the method element to the envelope that createRequest built, so
        // the whole SOAP message is serialised, not just the method element.
        String requestMsg = Documents.toString(
                createRequest("getItems", authenticationValidation)
                        .getDocument());
        // All five file slots are null, so createHttpSender picks a plain POST with an explicit
        // text/xml content type.
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            // Unlike the other callers, this one logs the response body before it throws, so the
            // server's explanation of the error lands in the error log.
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                StoreException exc = new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
                // Reading the body may itself fail; the inner try logs that failure on its own so
                // that the status-code exception below is still thrown and is not replaced by it.
                try {
                    HttpResponseMessage msg = response.getMessage();
                    // A missing message is logged with an empty text, not the string "null".
                    Logs.logError(exc, msg != null ? msg.getBody() : "", StoreCore.getDefault()
                            .getBundle());
                }
                catch (Exception e) {
                    Logs.logError(e, StoreCore.getDefault().getBundle());
                }
                // Thrown only after the logging above, whether or not the body could be read.
                throw exc;
            }
            // Both the message and the attachments are read here, inside the try, because the
            // finally block closes the response before control goes back to the caller.
            return loadItems(response.getMessage(), response.getAttachments());
        }
        finally {
            // Also runs when send itself throws, with response still null; that is why response
            // starts out as null and is declared outside the try.
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Turns a getItems response into an IStore model. It parses the envelope, turns a SOAP fault
     * into a StoreException, cuts out the Store element and rewrites server resource type names.
     * It then loads the element into a model document and copies icon and thumbnail attachments
     * onto the matching items as Base64 text.
     */
    private IStore loadItems(HttpResponseMessage responseMessage,
            List<HttpResponseAttachment> attachments) throws IOException,
            DocumentException, StoreException, CoreException {
        String body = responseMessage.getBody();
        // The body is parsed with StoreCore's document factory, so the elements built here are of
        // the kind the XPath lookups below work on.
        Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                .getDefault()
                .getDocumentFactory());
        // Checked first: a fault envelope has no getItemsResponse, and without this check the
        // caller would get the vaguer "could not find" error instead of the server's fault string
        // and detail.
        Element soapFaultElem = SoapDocuments.getFault(soapDoc);
        if (soapFaultElem != null) {
            String faultString = SoapDocuments.getFaultString(soapFaultElem);
            String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
            throw new StoreException(faultString, faultDetail);
        }
        // The response method element is expected as the first child of the SOAP body; an empty
        // body gives null and the exception below.
        Element methodElem = SoapDocuments.getFirstBodyChild(soapDoc);
        if (methodElem == null) {
            throw new StoreException(
                    "Could not find the getItemsResponse XML element in the response SOAP envelope");
        }
        // The self:: step makes the lookup match only when that first child is named
        // getItemsResponse; any other element name, or a response with no Store child, yields
        // null.
        Element storeElem = (Element) methodElem.selectSingleNode("self::getItemsResponse/Store");
        if (storeElem == null) {
            throw new StoreException(
                    "Could not find the Store XML element in the response SOAP envelope");
        }

        // map the server's bpmnProject resource type to the local bpmProject one
        Iterator<?> it = storeElem.elementIterator("Item");
        // Runs on the dom4j tree before it is serialised, so the model loaded below only ever sees
        // the local name. dom4j's addAttribute replaces an existing attribute's value instead of
        // adding a second one.
        while (it.hasNext()) {
            Element itemElem = (Element) it.next();
            String resourceType = itemElem.attributeValue("resourceType");
            if ("bpmnProject".equals(resourceType)) {
                itemElem.addAttribute("resourceType", "bpmProject");
            }
        }

        // The Store subtree is serialised and read back because ModelReader loads from a character
        // source, not from a dom4j element.
        String storeAsString = Documents.toString(storeElem);
        IModelDocument doc = new ModelReader(null).loadDocumentFromReader(
                CharSource.wrap(storeAsString), StoreMetaModel.INSTANCE);

        // The update bracket wraps all the changes that follow; endUpdate sits in the finally
        // block so the bracket is closed even when reading an attachment throws part way through.
        IStore store = (IStore) doc.getRootElement();
        try {
            doc.startUpdate();

            // Overrides any name the server sent with a fixed display name for the store.
            store.setName("CydeRex Add-ons");

            // Four lookup tables keyed by item id, one per image kind, filled from the
            // attachments' content ids in the loop below.
            Map<Integer, HttpResponseAttachment> iconsByItemId = Maps
                    .newHashMap();
            Map<Integer, HttpResponseAttachment> thumbnailsByItemId = Maps
                    .newHashMap();
            Map<Integer, HttpResponseAttachment> tempIconsByItemId = Maps
                    .newHashMap();
            Map<Integer, HttpResponseAttachment> tempThumbnailsByItemId = Maps
                    .newHashMap();
            // Sends each attachment to a table by content-id prefix: "thumbnail42" goes to the
            // thumbnails under 42, "tempThumbnail42" to the temp thumbnails, "tempIcon7" to the
            // temp icons under 7, and a bare "42" to the icons. Because the prefixes are checked
            // in this order and none starts with another, no attachment lands in two tables. If
            // two attachments give the same id for one kind, the later one overwrites the earlier.
            for (HttpResponseAttachment attachment : attachments) {
                // A null content id becomes the empty string, falls through to the last branch and
                // fails the integer parse, so it is dropped like any other bad id.
                String cid = Strings.nullToEmpty(attachment.getContentId());
                if (cid.startsWith("thumbnail")) {
                    // A prefix with no number after it, such as plain "thumbnail", gives
                    // Integer.valueOf("") and a NumberFormatException; continue skips only that
                    // attachment.
                    try {
                        thumbnailsByItemId
                                .put(
                                        Integer.valueOf(cid.substring("thumbnail"
                                                .length())),
                                        attachment);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                } else if (cid.startsWith("tempThumbnail")) {
                    // Same rule as the thumbnail branch: the text after "tempThumbnail" must parse
                    // as an int or the attachment is skipped.
                    try {
                        tempThumbnailsByItemId
                                .put(
                                        Integer.valueOf(cid.substring("tempThumbnail"
                                                .length())),
                                        attachment);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                } else if (cid.startsWith("tempIcon")) {
                    // Same rule for "tempIcon": only a numeric suffix is kept, and anything else
                    // is skipped.
                    try {
                        tempIconsByItemId
                                .put(
                                        Integer.valueOf(cid.substring("tempIcon"
                                                .length())),
                                        attachment);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                } else {
                    try {
                        // With no known prefix, the whole content id must be a decimal int; a name
                        // such as "logo" throws and is ignored in the catch below.
                        iconsByItemId.put(Integer.valueOf(cid),
                                attachment);
                    }
                    catch (NumberFormatException e) {
                        // Ignore invalid attachments
                    }
                }
            }

            // Items whose resource type StoreCore does not support are deleted from the model
            // document; the attachment lookups below then run for every item in the list.
            for (IItem item : store.getItemList()) {
                if (!StoreCore.isSupported(item.getResourceType())) {
                    item.delete();
                }
                // The int id is boxed so that it matches the Integer keys of the tables; an item
                // with no matching attachment simply keeps whatever image data the XML gave it.
                HttpResponseAttachment iconAttachment = iconsByItemId
                        .get(Integer.valueOf(item.getId()));
                if (iconAttachment != null) {
                    // The whole attachment is read into memory and Base64-encoded. Base64 output
                    // contains only ASCII characters, so decoding it as ASCII loses nothing; for
                    // example, the bytes 00 01 02 become "AAEC".
                    byte[] data = iconAttachment.asByteSource().read();
                    item.setImageData(new String(Base64.encodeBase64(data),
                            "ASCII"));
                }
                // Same read-and-encode step as the icon, stored through the thumbnail setter.
                HttpResponseAttachment thumbnailAttachment = thumbnailsByItemId
                        .get(Integer.valueOf(item.getId()));
                if (thumbnailAttachment != null) {
                    byte[] data = thumbnailAttachment.asByteSource().read();
                    item.setThumbnailData(new String(Base64
                            .encodeBase64(data), "ASCII"));
                }
                // Temp icons are kept apart from the regular icon through their own setter.
                HttpResponseAttachment tempIconAttachment = tempIconsByItemId
                        .get(Integer.valueOf(item.getId()));
                if (tempIconAttachment != null) {
                    byte[] data = tempIconAttachment.asByteSource().read();
                    item.setTempImageData(new String(Base64.encodeBase64(data),
                            "ASCII"));
                }
                // Temp thumbnails follow the same pattern through their own setter.
                HttpResponseAttachment tempThumbnailAttachment = tempThumbnailsByItemId
                        .get(Integer.valueOf(item.getId()));
                if (tempThumbnailAttachment != null) {
                    byte[] data = tempThumbnailAttachment.asByteSource().read();
                    item.setTempThumbnailData(new String(Base64
                            .encodeBase64(data), "ASCII"));
                }
            }
            // Returning from inside the try still runs endUpdate before the caller gets the store.
            return store;
        } finally {
            doc.endUpdate();
        }
    }

    /**
     * Looks up a single item by sending the same getItems method with an itemId filter. It uses
     * the same signing rule as getItems and returns the first item of the result, or null when the
     * result list is empty.
     */
    IItem getItem(int itemId) throws IOException, DocumentException, CoreException,
            StoreException {
        boolean authenticationValidation = false;
        if (!Strings.isNullOrEmpty(StoreCore.getDefault().getStoreUsername())
                && !Strings.isNullOrEmpty(StoreCore.getDefault()
                                .getStoreToken())) {
            authenticationValidation = true;
        }
        // The item id is added after the auth and tool fields that createRequest has already put
        // into the method element.
        Element methodElement = createRequest("getItems", authenticationValidation);
        methodElement.addElement("itemId").setText(Integer.toString(itemId));
        String requestMsg = Documents.toString(methodElement.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                // Unlike getItems, a bad status here is thrown without logging the response body.
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            // loadItems applies the same fault handling, resource type renaming and image
            // attachment steps as for the full listing.
            IStore store = loadItems(response.getMessage(), response.getAttachments());
            if (store.getItemList().isEmpty()) {
                return null;
            }
            // When the server sends back more than one item, only the first is returned.
            return store.getItemList().get(0);
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Creates an item on the server from the model's fields and returns the id the server assigns.
     * The image file goes in the "binary" slot and the screenshots file in the "templates" slot of
     * createHttpSender. The thumbnail goes in the "thumbnail" slot, so a call with no files sends
     * a plain POST.
     */
    int createItem(IItem item, File imageFile, File screenshotsFile, File thumbnailFile)
            throws StoreException, IOException, DocumentException {
        // This overload always signs the request with the stored user and token.
        Element methodElem = createRequest("createItem");
        // Each call adds one child element named after the property class, so the server reads the
        // fields by element name; the tags and description elements come after them.
        addMethodParameter(methodElem, item, IItem.Name.class);
        addMethodParameter(methodElem, item, IItem.Author.class);
        addMethodParameter(methodElem, item, IItem.ResourceType.class);
        addMethodParameter(methodElem, item, IItem.Status.class);
        addMethodParameter(methodElem, item, IItem.Visibility.class);
        // Tags are sent de-duplicated and trimmed; see normalizeTags.
        addTagsParameter(methodElem, item);
        addDescriptionParameter(methodElem, item);

        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                imageFile, screenshotsFile, null, null, thumbnailFile);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            // A 200 response can still carry a SOAP fault, so the body is parsed and checked
            // before the id is read.
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
            Element elemBody = SoapDocuments.getFirstBodyChild(soapDoc);
            // The id is read with a relative XPath from the response method element; if there is
            // no id child, valueOf yields an empty string and parseInt throws
            // NumberFormatException.
            return Integer.parseInt(elemBody.valueOf("id"));
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Updates an existing item, identified by its Id parameter. For each of the icon, screenshots
     * and thumbnail files, an empty argument sends a clear flag in place of an upload. When all
     * three are empty the request goes as a plain POST.
     */
    void modifyItem(IItem item, File imageFile, File screenshotsFile, File thumbnailFile)
            throws StoreException, IOException, DocumentException {
        Element methodElem = createRequest("modifyItem");
        // The Id comes first so the server knows which item the fields that follow belong to.
        addMethodParameter(methodElem, item, IItem.Id.class);
        addMethodParameter(methodElem, item, IItem.Name.class);
        addMethodParameter(methodElem, item, IItem.Author.class);
        addMethodParameter(methodElem, item, IItem.Status.class);
        addMethodParameter(methodElem, item, IItem.ResourceType.class);
        addMethodParameter(methodElem, item, IItem.Visibility.class);
        // isEmptyItemFile counts null as empty too, so passing null sends clearIcon=true. In each
        // case the argument is set to null so that createHttpSender adds no part for it.
        if (isEmptyItemFile(imageFile)) {
            methodElem.addElement("clearIcon").setText(Boolean.toString(true));
            imageFile = null;
        }
        // Same rule for the screenshots slot, sent as clearScreenshots.
        if (isEmptyItemFile(screenshotsFile)) {
            methodElem.addElement("clearScreenshots").setText(Boolean.toString(true));
            screenshotsFile = null;
        }
        // Same rule for the thumbnail slot, sent as clearThumbnail.
        if (isEmptyItemFile(thumbnailFile)) {
            methodElem.addElement("clearThumbnail").setText(Boolean.toString(true));
            thumbnailFile = null;
        }
        addTagsParameter(methodElem, item);
        addDescriptionParameter(methodElem, item);

        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                imageFile, screenshotsFile, null, null, thumbnailFile);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            // Nothing is returned; the body is parsed only so a SOAP fault in a 200 response still
            // becomes a StoreException.
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Treats three cases as empty: null, a file whose length is zero, and the IItem.CLEAR_FILE
     * instance, compared by identity. File.length returns 0 for a path that does not exist, so a
     * missing file also counts as empty.
     */
    private boolean isEmptyItemFile(File file) {
        if (file == null) {
            return true;
        }
        if (file.length() == 0) {
            return true;
        }
        if (file == IItem.CLEAR_FILE) {
            return true;
        }
        return false;
    }

    /**
     * Updates an existing version by its Id. Each of the four optional files is either uploaded in
     * its own slot or, when empty, replaced by a clear flag; no thumbnail slot is used for
     * versions.
     */
    void modifyVersion(IVersion version, @Nullable File binaryFile,
            @Nullable File templatesFile, @Nullable File sampleProjectFile,
            @Nullable File styleProjectFile) throws StoreException, IOException,
            DocumentException {
        Element methodElem = createRequest("modifyVersion");
        addMethodParameter(methodElem, version, IVersion.Id.class);
        addMethodParameter(methodElem, version, IVersion.Name.class);
        addMethodParameter(methodElem, version, IVersion.MinVersion.class);
        addMethodParameter(methodElem, version, IVersion.MaxVersion.class);
        addMethodParameter(methodElem, version, IVersion.Status.class);
        addMethodParameter(methodElem, version, IVersion.ReleaseType.class);
        // As with items, null counts as empty here, so leaving a file argument null sends its
        // clear flag. The argument is nulled so createHttpSender adds no part for it.
        if (isEmptyVersionFile(binaryFile)) {
            methodElem.addElement("clearBinary").setText(Boolean.toString(true));
            binaryFile = null;
        }
        // Same rule for the templates slot, sent as clearTemplates.
        if (isEmptyVersionFile(templatesFile)) {
            methodElem.addElement("clearTemplates").setText(Boolean.toString(true));
            templatesFile = null;
        }
        // Same rule for the sample project slot, sent as clearSampleProject.
        if (isEmptyVersionFile(sampleProjectFile)) {
            methodElem.addElement("clearSampleProject").setText(Boolean.toString(true));
            sampleProjectFile = null;
        }
        // Same rule for the style project slot, sent as clearStyleProject.
        if (isEmptyVersionFile(styleProjectFile)) {
            methodElem.addElement("clearStyleProject").setText(Boolean.toString(true));
            styleProjectFile = null;
        }
        // Release notes are added after the clear flags and are sent with whitespace preserved.
        addReleaseNotesParameter(methodElem, version);

        String requestMsg = Documents.toString(methodElem.getDocument());
        // The four version files go in slots one to four; the thumbnail slot is always null for
        // versions.
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                binaryFile, templatesFile, sampleProjectFile, styleProjectFile, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Same three empty cases as isEmptyItemFile, but the sentinel it compares against is
     * IVersion.CLEAR_FILE.
     */
    private boolean isEmptyVersionFile(File file) {
        if (file == null) {
            return true;
        }
        if (file.length() == 0) {
            return true;
        }
        if (file == IVersion.CLEAR_FILE) {
            return true;
        }
        return false;
    }

    /**
     * Builds one request child for an item property. The element name is the property class's
     * simple name with the first letter lowered, so IItem.ResourceType gives "resourceType", the
     * same name the server uses in the Item attribute read in loadItems.
     */
    private void addMethodParameter(Element methodElem, IItem item,
            Class<? extends IModelProperty> prop) {
        String paramElemTag = Strings2.uncapitalize(prop.getSimpleName());
        Element paramElem = methodElem.addElement(paramElemTag);
        // The value comes from the model as a string, so numeric fields such as Id are sent in
        // their text form.
        String value = item.getStringValue(prop);

        // send the local bpmProject resource type as bpmnProject unless old resource types are in use
        if (IItem.ResourceType.class == prop
                && !StoreCore.getDefault().usesOldResourceTypes()
                && "bpmProject".equals(value)) {
            // Mirrors the renaming in loadItems, so an item read from the server and sent back
            // keeps the server's own name. When old resource types are in use, the local value
            // goes out unchanged.
            value = "bpmnProject";
        }
        paramElem.setText(value);
    }

    /**
     * Creates a version under the given item and returns the server's new version id. The parent
     * link goes in as itemId, and the ordinal is taken from the version model, for example from
     * getNextOrdinal.
     */
    int createVersion(IVersion version, IItem item, @Nullable File binaryFile,
            @Nullable File templatesFile, @Nullable File sampleProjectFile,
            @Nullable File styleProjectFile) throws StoreException, IOException,
            DocumentException {
        Element methodElement = createRequest("createVersion");
        addMethodParameter(methodElement, version, IVersion.Name.class);
        addMethodParameter(methodElement, version, IVersion.MinVersion.class);
        addMethodParameter(methodElement, version, IVersion.MaxVersion.class);
        addMethodParameter(methodElement, version, IVersion.ReleaseType.class);
        addReleaseNotesParameter(methodElement, version);
        // The parent item's id is written directly, since the version model's properties do not
        // supply it here.
        methodElement.addElement("itemId").setText(Integer.toString(item.getId()));
        // The Ordinal is written last, after the item id.
        addMethodParameter(methodElement, version, IVersion.Ordinal.class);

        String requestMsg = Documents.toString(methodElement.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                binaryFile, templatesFile, sampleProjectFile, styleProjectFile, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
            Element elemBody = SoapDocuments.getFirstBodyChild(soapDoc);
            // As in createItem, a response with no id child makes parseInt throw
            // NumberFormatException.
            return Integer.parseInt(elemBody.valueOf("id"));
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Same element naming as the item overload, with no resource type renaming, since versions
     * have no such property.
     */
    private void addMethodParameter(Element methodElem, IVersion version,
            Class<? extends IModelProperty> prop) {
        String paramElemTag = Strings2.uncapitalize(prop.getSimpleName());
        Element paramElem = methodElem.addElement(paramElemTag);
        paramElem.setText(version.getStringValue(prop));
    }

    private void addReleaseNotesParameter(Element methodElem, IVersion version) {
        // parameter name is the interface name without its "I" prefix
        String paramElemTag = Strings2.uncapitalize(IReleaseNotes.class.getSimpleName()
                .substring(1));
        // For example IReleaseNotes gives "releaseNotes". The xml:space="preserve" attribute asks
        // the XML reader on the other side to keep the text's line breaks and indentation.
        Element paramElem = methodElem.addElement(paramElemTag);
        Documents.addXmlSpacePreserveAttribute(paramElem, SoapDocuments.getDocumentFactory());
        // The text is set after the attribute is added; dom4j escapes markup characters in it when
        // the document is serialised.
        paramElem.setText(version.getReleaseNotesText());
    }

    /**
     * Same naming and whitespace rules as for release notes: IDescription gives "description".
     */
    private void addDescriptionParameter(Element methodElem, IItem item) {
        // parameter name is the interface name without its "I" prefix
        String paramElemTag = Strings2.uncapitalize(IDescription.class.getSimpleName()
                .substring(1));
        Element paramElem = methodElem.addElement(paramElemTag);
        Documents.addXmlSpacePreserveAttribute(paramElem, SoapDocuments.getDocumentFactory());
        paramElem.setText(item.getDescriptionText());
    }

    /**
     * IItem.Tags gives the element name "tags"; the stored comma list is cleaned before it is
     * sent.
     */
    private void addTagsParameter(Element methodElem, IItem item) {
        String paramElemTag = Strings2.uncapitalize(IItem.Tags.class.getSimpleName());
        Element paramElem = methodElem.addElement(paramElemTag);
        paramElem.setText(normalizeTags(item.getStringValue(IItem.Tags.class)));
    }

    /**
     * Splits on commas, trims each token, drops repeats while keeping the first order, and joins
     * with bare commas. For example " a, b ,a,,c " gives "a,b,c", since StringTokenizer skips the
     * empty token between two commas. A token of blanks only, as in "a, ,b", trims to an empty tag
     * and gives "a,,b"; an empty input gives "".
     */
    private String normalizeTags(String value) {
        Set<String> tagSet = Sets.newHashSet();
        List<String> tags = Lists.newArrayList();
        StringTokenizer st = new StringTokenizer(value, ",");
        while (st.hasMoreElements()) {
            String tag = st.nextToken().trim();
            // Set.add returns false for a tag already seen, so only the first occurrence goes into
            // the ordered list.
            if (tagSet.add(tag)) {
                tags.add(tag);
            }
        }
        return Joiner.on(',').join(tags);
    }

    /**
     * Asks the server for the item's highest existing version ordinal and adds one; for example a
     * value of 3 gives 4. A response with no value child makes parseInt throw
     * NumberFormatException.
     */
    int getNextOrdinal(int itemId) throws StoreException, IOException, DocumentException {
        Element methodElem = createRequest("getMaxOrdinal");
        methodElem.addElement("itemId").setText(Integer.toString(itemId));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
            Element elemBody = SoapDocuments.getFirstBodyChild(soapDoc);
            return Integer.parseInt(elemBody.valueOf("value")) + 1;
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Checks that the stored user and token are still accepted. Signing is forced on, unlike in
     * getItems, so the auth fields are added even when the user name or token is empty.
     */
    IAuthorization checkCurrentAuthentication() throws StoreException,
            IOException, DocumentException {
        Element methodElem = createRequest("authenticate", true);
        return doAuthenticate(methodElem);
    }

    /**
     * Logs in with a user name and password sent as plain elements of an unsigned login request;
     * the result has the same form as for checkCurrentAuthentication.
     */
    IAuthorization authenticate(String username, String password)
            throws StoreException,
            IOException, DocumentException {
        Element methodElem = createRequest("login", false);
        methodElem.addElement("username").setText(username);
        methodElem.addElement("password").setText(password);
        return doAuthenticate(methodElem);
    }

    /**
     * Handles the status codes in order. A 500 whose body holds a SOAP fault becomes a
     * StoreException with the fault text, while a 500 without a readable fault falls through to
     * the generic error below. A 401 becomes an authorisation error, any other non-200 the generic
     * error, and a 200 is turned into an IAuthorization model.
     */
    private IAuthorization doAuthenticate(Element methodElem)
            throws StoreException, IOException, DocumentException {
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                Element soapFaultElem = null;
                // The error body may not be XML at all, so parse failures are only logged, and
                // soapFaultElem stays null.
                try {
                    String body = response.getMessage().getBody();
                    Document soapDoc = Documents.parse(CharSource
                            .wrap(body), StoreCore
                            .getDefault()
                            .getDocumentFactory());
                    soapFaultElem = SoapDocuments.getFault(soapDoc);
                }
                catch (Exception e) {
                    Logs.logError(e, StoreCore.getDefault().getBundle());
                }
                if (soapFaultElem != null) {
                    String faultString = SoapDocuments.getFaultString(soapFaultElem);
                    String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                    throw new StoreException(faultString, faultDetail);
                }
            }
            // Carries a cause whose message is the constant's name, which tells this case apart
            // from the generic status error thrown below.
            if (response.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                throw new StoreException("User not authorized or invalid credentials",
                        new Exception("SC_UNAUTHORIZED"));
            }
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
            Element elemBody = SoapDocuments.getFirstBodyChild(soapDoc);
            // Builds an empty IAuthorization document and fills it field by field from the
            // response, instead of loading XML through ModelReader as the list queries do.
            IModelDocument doc = new ModelReader().newDocument(
                    IAuthorization.class, StoreMetaModel.INSTANCE);
            IAuthorization auth = (IAuthorization) doc.getRootElement();
            IModelDocument modelDoc = auth.getDocument();
            try {
                // The field setters run inside an update bracket, which the finally block below
                // closes even when a setter throws.
                modelDoc.startUpdate();
                auth.setUserId(elemBody.valueOf("userId"));
                auth.setSignature(elemBody.valueOf("signature"));
                auth.setDisplayName(elemBody.valueOf("displayName"));
                // The server sends the role in lower camel case, for example "publicUser", which
                // becomes "PUBLIC_USER". A value that names no Role constant, including a missing
                // role element, falls back to PUBLIC_USER.
                String roleStr = WordFormat.LOWER_CAMEL.to(
                        WordFormat.UPPER_UNDERSCORE, elemBody.valueOf("role"));
                IAuthorization.Role role = Enums2.safeValueOf(
                        IAuthorization.Role.class, roleStr, IAuthorization.Role.PUBLIC_USER);
                auth.setRole(role);
                // Returning inside the try still runs endUpdate before the caller sees the
                // authorisation.
                return auth;
            }
            finally {
                modelDoc.endUpdate();
            }
        } finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Sends a signed makePublisher request with no parameters beyond the auth and tool fields; the
     * identity to change comes only from those auth fields.
     */
    void makePublisher() throws StoreException, IOException, DocumentException {
        Element methodElem = createRequest("makePublisher");
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Fetches a user's profile through the Commons endpoint. It parses the response inline with
     * the same fault, first-child and XPath checks as loadItems, and loads the Profile element
     * into a model without any renaming.
     */
    IProfile getProfile(String username) throws StoreException, IOException,
        DocumentException, CoreException {
        Element methodElem = createRequest("getProfile");
        methodElem.addElement("username").setText(username);
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }

            // A null first body child means the body is empty, which is reported separately from a
            // missing Profile element.
            Element responseMethodElem = SoapDocuments.getFirstBodyChild(soapDoc);
            if (responseMethodElem == null) {
                throw new StoreException(
                    "Could not find the getProfileResponse XML element in the response SOAP envelope");
            }
            Element profileElem = (Element) responseMethodElem
                            .selectSingleNode("self::getProfileResponse/Profile");
            if (profileElem == null) {
                throw new StoreException(
                    "Could not find the Profile XML element in the response SOAP envelope");
            }

            // The Profile subtree is serialised and read back through ModelReader, the same round
            // trip used for the store listing.
            String profileAsString = Documents.toString(profileElem);
            IModelDocument doc = new ModelReader(null).loadDocumentFromReader(CharSource
                .wrap(profileAsString), StoreMetaModel.INSTANCE);
            return (IProfile) doc.getRootElement();
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Lists the tool versions known to the server using a signed request; the model root's list is
     * returned directly.
     */
    List<IToolVersion> getToolVersions() throws IOException, StoreException,
            DocumentException, CoreException {
        String requestMsg = Documents.toString(createRequest("getToolVersions").getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            // The list is taken from the model while the response is still open, since the finally
            // block closes it.
            return loadToolVersions(response.getMessage()).getToolVersionList();
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Follows the same path as loadItems for a ToolVersions payload, without renaming or
     * attachments, and returns the model root.
     */
    private IToolVersions loadToolVersions(HttpResponseMessage responseMessage)
            throws IOException, DocumentException, StoreException, CoreException {
        String body = responseMessage.getBody();
        Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                .getDefault()
                .getDocumentFactory());
        Element soapFaultElem = SoapDocuments.getFault(soapDoc);
        if (soapFaultElem != null) {
            String faultString = SoapDocuments.getFaultString(soapFaultElem);
            String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
            throw new StoreException(faultString, faultDetail);
        }
        Element methodElem = SoapDocuments.getFirstBodyChild(soapDoc);
        if (methodElem == null) {
            throw new StoreException(
                    "Could not find the getToolVersionsResponse XML element in the response SOAP envelope");
        }
        // Matches only when the first body child is named getToolVersionsResponse.
        Element toolVersionsElem = (Element) methodElem
                .selectSingleNode("self::getToolVersionsResponse/ToolVersions");
        if (toolVersionsElem == null) {
            throw new StoreException(
                    "Could not find the ToolVersions XML element in the response SOAP envelope");
        }
        String toolVersionsAsString = Documents.toString(toolVersionsElem);
        IModelDocument doc = new ModelReader(null).loadDocumentFromReader(CharSource
                .wrap(toolVersionsAsString), StoreMetaModel.INSTANCE);
        return (IToolVersions) doc.getRootElement();
    }

    /**
     * Deletes a version by its id; the request is signed, and success means a 200 with no SOAP
     * fault.
     */
    void deleteVersion(IVersion version) throws StoreException, IOException, DocumentException {
        Element methodElem = createRequest("deleteVersion");
        methodElem.addElement("id").setText(Integer.toString(version.getId()));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Deletes a tool version by id on the Edit endpoint, with the same 200-and-no-fault rule for
     * success.
     */
    void deleteToolVersion(IToolVersion toolVersion) throws StoreException, IOException,
            DocumentException {
        Element methodElem = createRequest("deleteToolVersion");
        methodElem.addElement("id").setText(Integer.toString(toolVersion.getId()));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Registers a new tool version under the given name; the server's reply is checked for a fault
     * but no id is returned.
     */
    void createToolVersion(String name) throws StoreException, IOException,
            DocumentException {
        Element methodElem = createRequest("createToolVersion");
        methodElem.addElement("name").setText(name);
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Deletes an item by id; the call follows the same signed Edit request and fault check.
     */
    void deleteItem(IItem item) throws StoreException, IOException, DocumentException {
        Element methodElem = createRequest("deleteItem");
        methodElem.addElement("id").setText(Integer.toString(item.getId()));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Downloads a version's main binary. The server must send exactly one attachment, which is
     * wrapped as StoreBinaryData.
     */
    StoreBinaryData loadBinary(IVersion version) throws IOException, StoreException,
            DocumentException {
        // Chaining addElement makes elem the versionId child; getDocument on it still reaches the
        // whole envelope, so the full request is serialised below.
        Element elem = createRequest("getBinary").addElement("versionId");
        elem.setText(Integer.toString(version.getId()));
        String requestMsg = Documents.toString(elem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            // The attachment is wrapped while the response is still open; the finally block closes
            // it after this call returns.
            return loadBinary(response);
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Enforces exactly one attachment: none or more than one throws a StoreException, so a caller
     * never has to choose between parts.
     */
    private StoreBinaryData loadBinary(HttpResponse response)
            throws IOException, DocumentException, StoreException {
        List<HttpResponseAttachment> attachments = response.getAttachments();
        if (attachments.isEmpty()) {
            throw new StoreException("Server returned no binary data");
        }
        if (attachments.size() > 1) {
            throw new StoreException("Server returned multiple binary data");
        }
        return new StoreBinaryData(attachments.get(0));
    }

    /**
     * Same download path as loadBinary, with the getTemplatesBinary method.
     */
    StoreBinaryData loadTemplates(IVersion version) throws IOException, StoreException,
            DocumentException {
        Element elem = createRequest("getTemplatesBinary").addElement("versionId");
        elem.setText(Integer.toString(version.getId()));
        String requestMsg = Documents.toString(elem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            return loadTemplates(response);
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Same exactly-one-attachment rule as for the main binary.
     */
    private StoreBinaryData loadTemplates(HttpResponse response)
            throws IOException, DocumentException, StoreException {
        List<HttpResponseAttachment> attachments = response.getAttachments();
        if (attachments.isEmpty()) {
            throw new StoreException("Server returned no binary data");
        }
        if (attachments.size() > 1) {
            throw new StoreException("Server returned multiple binary data");
        }
        return new StoreBinaryData(attachments.get(0));
    }

    /**
     * Same download path, with the getSampleProjectBinary method.
     */
    StoreBinaryData loadSampleProject(IVersion version) throws IOException, StoreException,
            DocumentException {
        Element elem = createRequest("getSampleProjectBinary").addElement("versionId");
        elem.setText(Integer.toString(version.getId()));
        String requestMsg = Documents.toString(elem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            return loadSampleProject(response);
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Same exactly-one-attachment rule as for the main binary.
     */
    private StoreBinaryData loadSampleProject(HttpResponse response)
            throws IOException, DocumentException, StoreException {
        List<HttpResponseAttachment> attachments = response.getAttachments();
        if (attachments.isEmpty()) {
            throw new StoreException("Server returned no binary data");
        }
        if (attachments.size() > 1) {
            throw new StoreException("Server returned multiple binary data");
        }
        return new StoreBinaryData(attachments.get(0));
    }

    /**
     * Unlike the version downloads, this request is unsigned, so screenshots can be fetched
     * without stored credentials; it is keyed by item id, not version id.
     */
    StoreBinaryData loadScreenshots(IItem item) throws IOException, StoreException,
            DocumentException {
        Element elem = createRequest("getScreenshotsBinary", false).addElement("itemId");
        elem.setText(Integer.toString(item.getId()));
        String requestMsg = Documents.toString(elem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            return loadScreenshots(response);
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Same exactly-one-attachment rule; the temp screenshots download reuses it as well.
     */
    private StoreBinaryData loadScreenshots(HttpResponse response)
            throws IOException, DocumentException, StoreException {
        List<HttpResponseAttachment> attachments = response.getAttachments();
        if (attachments.isEmpty()) {
            throw new StoreException("Server returned no binary data");
        }
        if (attachments.size() > 1) {
            throw new StoreException("Server returned multiple binary data");
        }
        return new StoreBinaryData(attachments.get(0));
    }

    /**
     * Unsigned like loadScreenshots, with the getTempScreenshotsBinary method, and its response is
     * checked by the same loadScreenshots helper.
     */
    StoreBinaryData loadTempScreenshots(IItem item) throws IOException, StoreException,
            DocumentException {
        Element elem = createRequest("getTempScreenshotsBinary", false).addElement("itemId");
        elem.setText(Integer.toString(item.getId()));
        String requestMsg = Documents.toString(elem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            return loadScreenshots(response);
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Same signed download path as the other version files, with the getStyleProjectBinary method.
     */
    StoreBinaryData loadStyleProject(IVersion version) throws IOException, StoreException,
            DocumentException {
        Element elem = createRequest("getStyleProjectBinary").addElement("versionId");
        elem.setText(Integer.toString(version.getId()));
        String requestMsg = Documents.toString(elem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            return loadStyleProject(response);
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Same exactly-one-attachment rule as for the main binary.
     */
    private StoreBinaryData loadStyleProject(HttpResponse response)
            throws IOException, DocumentException, StoreException {
        List<HttpResponseAttachment> attachments = response.getAttachments();
        if (attachments.isEmpty()) {
            throw new StoreException("Server returned no binary data");
        }
        if (attachments.size() > 1) {
            throw new StoreException("Server returned multiple binary data");
        }
        return new StoreBinaryData(attachments.get(0));
    }

    /**
     * Applies the same exactly-one-attachment rule as the other loaders.
     */
    private StoreBinaryData loadMobileStyleProject(HttpResponse response)
            throws IOException, DocumentException, StoreException {
        List<HttpResponseAttachment> attachments = response.getAttachments();
        if (attachments.isEmpty()) {
            throw new StoreException("Server returned no binary data");
        }
        if (attachments.size() > 1) {
            throw new StoreException("Server returned multiple binary data");
        }

        return new StoreBinaryData(attachments.get(0));
    }

    /**
     * Posts the user's review text for an item. The text element keeps its whitespace, and success
     * means a 200 with no SOAP fault.
     */
    void writeReview(int itemId, String review) throws StoreException, IOException,
            DocumentException {
        Element methodElem = createRequest("writeReview");
        methodElem.addElement("itemId").setText(Integer.toString(itemId));
        Element textElem = methodElem.addElement("review");
        textElem.setText(review);
        // The attribute is added after the text; the order does not matter, because both are in
        // place before the document is serialised below.
        Documents.addXmlSpacePreserveAttribute(textElem, SoapDocuments.getDocumentFactory());
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Fetches the review written by the signed-in user: the request is signed, so the result is
     * expected to hold at most one review. Null or empty results give null; more than one is
     * logged as a warning and the first is returned.
     */
    IReview getReview(int itemId) throws StoreException, IOException, DocumentException,
            CoreException {
        List<IReview> reviews = doGetReviews(itemId, true);
        if (reviews == null || reviews.isEmpty()) {
            return null;
        }
        if (reviews.size() != 1) {
            Logs.logWarning("Too many reviews for this credentials.",
                    StoreCore.getDefault().getBundle());
        }
        return reviews
                .iterator()
                .next();
    }

    /**
     * Fetches all reviews of an item with an unsigned request, so no stored credentials are
     * needed.
     */
    List<IReview> getReviews(int itemId) throws StoreException, IOException,
            DocumentException, CoreException {
        return doGetReviews(itemId, false);
    }

    /**
     * Shared by both review calls; the flag only decides whether createRequest adds the auth
     * fields. The list comes from the loaded Reviews model root.
     */
    private List<IReview> doGetReviews(int itemId, boolean authenticate)
            throws StoreException, IOException, DocumentException, CoreException {
        Element methodElem = createRequest("getItemReviews", authenticate);
        methodElem.addElement("itemId").setText(Integer.toString(itemId));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            return loadReviews(response.getMessage()).getReviewList();
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Lists the role assignments known to the server with a signed request on the Commons
     * endpoint.
     */
    List<IAuthorization> getAuthorizations() throws IOException, StoreException,
            DocumentException, CoreException {
        String requestMsg = Documents.toString(createRequest("getAuthorizations").getDocument());
        HttpSender sender = createHttpSender(requestMsg, getCommonsAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            return loadAuthorizations(response.getMessage()).getAuthorizationList();
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Same path as loadToolVersions, for an Authorizations payload under
     * getAuthorizationsResponse.
     */
    private IAuthorizations loadAuthorizations(HttpResponseMessage responseMessage)
            throws IOException, DocumentException, StoreException, CoreException {
        String body = responseMessage.getBody();
        Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                .getDefault()
                .getDocumentFactory());
        Element soapFaultElem = SoapDocuments.getFault(soapDoc);
        if (soapFaultElem != null) {
            String faultString = SoapDocuments.getFaultString(soapFaultElem);
            String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
            throw new StoreException(faultString, faultDetail);
        }
        Element methodElem = SoapDocuments.getFirstBodyChild(soapDoc);
        if (methodElem == null) {
            throw new StoreException(
                    "Could not find the getAuthorizationsResponse XML element in the response SOAP envelope");
        }
        Element authsElem = (Element) methodElem
                .selectSingleNode("self::getAuthorizationsResponse/Authorizations");
        if (authsElem == null) {
            throw new StoreException(
                    "Could not find the Authorizations XML element in the response SOAP envelope");
        }

        String authsAsString = Documents.toString(authsElem);
        IModelDocument doc = new ModelReader(null).loadDocumentFromReader(CharSource
                .wrap(authsAsString), StoreMetaModel.INSTANCE);
        return (IAuthorizations) doc.getRootElement();
    }

    /**
     * Same path as loadToolVersions, for a Reviews payload under getItemReviewsResponse.
     */
    private IReviews loadReviews(HttpResponseMessage responseMessage)
            throws IOException, DocumentException, StoreException, CoreException {
        String body = responseMessage.getBody();
        Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                .getDefault()
                .getDocumentFactory());
        Element soapFaultElem = SoapDocuments.getFault(soapDoc);
        if (soapFaultElem != null) {
            String faultString = SoapDocuments.getFaultString(soapFaultElem);
            String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
            throw new StoreException(faultString, faultDetail);
        }
        Element methodElem = SoapDocuments.getFirstBodyChild(soapDoc);
        if (methodElem == null) {
            throw new StoreException(
                    "Could not find the getItemReviewsResponse XML element in the response SOAP envelope");
        }
        Element reviewsElem = (Element) methodElem
                .selectSingleNode("self::getItemReviewsResponse/Reviews");
        if (reviewsElem == null) {
            throw new StoreException(
                    "Could not find the Reviews XML element in the response SOAP envelope");
        }

        String reviewsAsString = Documents.toString(reviewsElem);
        IModelDocument doc = new ModelReader(null).loadDocumentFromReader(CharSource
                .wrap(reviewsAsString), StoreMetaModel.INSTANCE);
        return (IReviews) doc.getRootElement();
    }

    /**
     * Grants a role to a user. The role goes out in lower camel case, for example PUBLIC_USER
     * becomes "publicUser", the reverse of the conversion in doAuthenticate.
     */
    void createAuthorization(String user, IAuthorization.Role role) throws StoreException,
            IOException, DocumentException {
        Element methodElem = createRequest("createAuthorization");
        methodElem.addElement("user").setText(user);
        methodElem.addElement("role").setText(Enums2.toString(role, WordFormat.LOWER_CAMEL));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        } finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Removes a user's role assignment; the argument is sent in an element named userId.
     */
    void deleteAuthorization(String user) throws StoreException, IOException,
            DocumentException {
        Element methodElem = createRequest("deleteAuthorization");
        methodElem.addElement("userId").setText(user);
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Reports an installation of the given item to the server with a signed request keyed by item
     * id.
     */
    void itemInstalled(int itemId) throws StoreException, IOException, DocumentException {
        Element methodElem = createRequest("itemInstalled");
        methodElem.addElement("id").setText(Integer.toString(itemId));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Approves an item by id; the request is signed with the stored token, and only a 200 with no
     * fault counts as success.
     */
    void approveItem(IItem item) throws StoreException, IOException, DocumentException {
        Element methodElem = createRequest("approveItem");
        methodElem.addElement("id").setText(Integer.toString(item.getId()));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Rejects an item and sends the given reason as a separate rejectionReason element.
     */
    void rejectItem(IItem item, String rejectionReason) throws StoreException, IOException,
            DocumentException {
        Element methodElem = createRequest("rejectItem");
        methodElem.addElement("id").setText(Integer.toString(item.getId()));
        methodElem.addElement("rejectionReason").setText(rejectionReason);
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Approves a version by id, following the same signed Edit request and fault check.
     */
    void approveVersion(IVersion version) throws StoreException, IOException, DocumentException {
        Element methodElem = createRequest("approveVersion");
        methodElem.addElement("id").setText(Integer.toString(version.getId()));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                    "Server returned an error code: " + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Rejects a version, with the reason sent in its own rejectionReason element.
     */
    void rejectVersion(IVersion version, String rejectionReason) throws StoreException,
            IOException, DocumentException {
        Element methodElem = createRequest("rejectVersion");
        methodElem.addElement("id").setText(Integer.toString(version.getId()));
        methodElem.addElement("rejectionReason").setText(rejectionReason);
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Asks the server to reopen a version for editing, keyed by version id.
     */
    void reopenForEditVersion(IVersion version) throws StoreException, IOException,
            DocumentException {
        Element methodElem = createRequest("reopenForEditVersion");
        methodElem.addElement("id").setText(Integer.toString(version.getId()));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Submits a version for approval, keyed by version id.
     */
    void submitForApprovalVersion(IVersion version) throws StoreException, IOException,
            DocumentException {
        Element methodElem = createRequest("submitForApprovalVersion");
        methodElem.addElement("id").setText(Integer.toString(version.getId()));
        String requestMsg = Documents.toString(methodElem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
            String body = response.getMessage().getBody();
            Document soapDoc = Documents.parse(CharSource.wrap(body), StoreCore
                    .getDefault()
                    .getDocumentFactory());
            Element soapFaultElem = SoapDocuments.getFault(soapDoc);
            if (soapFaultElem != null) {
                String faultString = SoapDocuments.getFaultString(soapFaultElem);
                String faultDetail = SoapDocuments.getFaultDetail(soapFaultElem);
                throw new StoreException(faultString, faultDetail);
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Sends a toggleVote request for the item. Only the HTTP status is checked; the response body
     * is not read.
     */
    void toggleVoteUp(int itemId) throws StoreException, IOException, DocumentException {
        Element elem = createRequest("toggleVote").addElement("itemId");
        elem.setText(Integer.toString(itemId));
        String requestMsg = Documents.toString(elem.getDocument());
        HttpSender sender = createHttpSender(requestMsg, getEditAddress(),
                null, null, null, null, null);
        HttpResponse response = null;
        try {
            response = sender.send();
            if (response.getStatusCode() != HttpServletResponse.SC_OK) {
                throw new StoreException(
                        "Server returned an error code: "
                                + response.getStatusCode());
            }
        }
        finally {
            Closeables2.closeQuietly(response);
        }
    }

    /**
     * Builds the sender for one request. Any non-null file selects a multipart POST; the proxy and
     * timeouts are set on the shared client; the credentials provider, an empty SOAPAction header
     * and the UTF-8 XML body are added. The baseAddress parameter is the endpoint chosen by the
     * caller and hides the field of the same name.
     */
    private HttpSender createHttpSender(String requestMsg, String baseAddress,
            File binaryFile, File templatesFile, File sampleProjectFile, File styleProjectFile,
            File thumbnailFile)
            throws StoreException {
        // Decided on null only, so a non-null zero-length file still selects multipart even though
        // the checks below add no part for it.
        boolean hasAttachments = binaryFile != null || templatesFile != null
                || sampleProjectFile != null || styleProjectFile != null
                || thumbnailFile != null;

        HttpClient client = getHttpClient();

        URI uri;
        try {
            // The address is parsed only to configure the proxy; a malformed one becomes a
            // StoreException that names the address.
            uri = new URI(baseAddress);
        } catch (URISyntaxException e) {
            throw new StoreException("Invalid url " + baseAddress);
        }
        // Set on every call because the client is shared and the proxy may depend on the target
        // URI.
        Proxies.configureProxy(client, uri);
        // These are settings of the shared connection manager, rewritten on each request: 10000 ms
        // is a 10 second connect timeout.
        client.getHttpConnectionManager()
                .getParams()
                .setConnectionTimeout(10000);
        // The socket read timeout of 180 * 1000 ms lets a slow upload or download run for up to
        // three minutes without data before it is aborted.
        client.getHttpConnectionManager().getParams().setSoTimeout(
                180 * 1000 /* 3 min */);

        HttpSender.Builder builder = new HttpSender.Builder(hasAttachments
                ? HttpSender.MethodType.MULTIPART_RELATED_POST
                : HttpSender.MethodType.POST);
        // The protocol parameter name is the key HttpClient 3 uses to look up a
        // CredentialsProvider when the server asks for authentication. SOAP 1.1 expects a
        // SOAPAction header, so an empty one is sent.
        builder.client(client).uri(baseAddress).protocolParameter(
                "http.authentication.credential-provider", credentialsProvider).header(
                "SOAPAction", "").entity(requestMsg, "text/xml", "UTF-8");
        if (hasAttachments) {
            // Each part gets a form name, a fixed file name and a content id from "1" for binary
            // to "5" for thumbnail; a zero-length file is left out.
            if (binaryFile != null && binaryFile.length() > 0) {
                builder.parameter("binary", binaryFile, "binary.zip", "1");
            }
            if (templatesFile != null && templatesFile.length() > 0) {
                builder.parameter("templates", templatesFile, "templates.zip", "2");
            }
            if (sampleProjectFile != null && sampleProjectFile.length() > 0) {
                builder.parameter("sampleProject", sampleProjectFile, "sampleProject.zip", "3");
            }
            if (styleProjectFile != null && styleProjectFile.length() > 0) {
                builder.parameter("styleProject", styleProjectFile, "styleProject.zip", "4");
            }
            if (thumbnailFile != null && thumbnailFile.length() > 0) {
                builder.parameter("thumbnail", thumbnailFile, "thumbnail.png", "5");
            }
        } else {
            // A plain POST gets an explicit XML content type with charset, matching the UTF-8
            // entity set above.
            builder.header("Content-Type", "text/xml; charset=UTF-8");
        }
        return builder.build();
    }

    /**
     * Defaults to signing, which is why every method that calls this overload sends the stored
     * user and token.
     */
    private Element createRequest(String name) {
        return createRequest(name, true);
    }

    /**
     * Creates a new SOAP request envelope whose body holds a method element named as given, and
     * returns that element for the caller to fill. When signing, it adds the current time in
     * milliseconds, the stored user name and the stored token as authTimestamp, authRequester and
     * authSignature; the token is sent as stored.
     */
    private Element createRequest(String name, boolean authenticationValidation) {
        Element methodElem = SoapDocuments.newRequest(QName.get(name));
        if (authenticationValidation) {
            long timestamp = System.currentTimeMillis();
            String user = StoreCore.getDefault().getStoreUsername();
            String token = StoreCore.getDefault().getStoreToken();
            methodElem.addElement("authTimestamp").setText(Long.toString(timestamp));
            methodElem.addElement("authRequester").setText(user);
            methodElem.addElement("authSignature").setText(token);
        }
        // keep only the leading numeric part of the tool version
        String toolVersion = "";
        // Scans from the start and stops at the first character that is neither a digit nor a dot.
        // For example "4.1.0-beta" gives "4.1.0", "4.1.0.qualifier" gives "4.1.0." with the
        // trailing dot, and a version that starts with a letter gives "".
        for (char ch : StoreCore.getDefault().getToolVersion().toCharArray()) {
            if (ch == '.' || Character.isDigit(ch)) {
                toolVersion += String.valueOf(ch);
            } else {
                break;
            }
        }
        // Tool version and build id are added to every request, signed or not, after any auth
        // fields, so each method's own parameters come after them.
        methodElem.addElement("toolVersion").setText(toolVersion);
        methodElem.addElement("toolBuildId").setText(StoreCore.getDefault().getToolBuildId());
        return methodElem;
    }
}
