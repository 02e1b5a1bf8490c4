/*
 * Adds an SMTP server element to a service data providers node, filling its attributes from an
 * input map keyed by attribute name. The element stores either a JNDI name or direct connection
 * settings: a blank jndiName selects the url, port, SSL flag and credentials. The created element
 * is kept for undo and redo, and callers can read its id back.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.PasswordHelper;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.model.ISMTPServer;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class AddSMTPServerCommand extends AbstractMFCommand {

    private IServiceDataProviders serviceDataProviders;

    private ISMTPServer newElem;

    private Map<String, Object> input;

    /**
     * When false, execute leaves the selection as it was; undo and redo still change the
     * selection.
     */
    private final boolean selectWhenExecution;

    public AddSMTPServerCommand(final IServiceDataProviders serviceDataProviders,
            final Map<String, Object> input, final boolean selectWhenExecution) {
        super(serviceDataProviders);
        this.serviceDataProviders = serviceDataProviders;
        this.input = input;
        this.newElem = null;
        this.selectWhenExecution = selectWhenExecution;
    }

    /**
     * @return the newElem ID attribute if available
     */
    public String getNewElemId() {

        // Null before execute, since no element exists yet.
        if (newElem == null) {
            return null;
        }

        return newElem.valueOf("@id");
    }

    @Override
    public final void execute() {
        newElem = createElement(ISMTPServer.class, getModelId());
        IMFIdProvider.FirstFreeId firstFreeId = serviceDataProviders.getRootElement()
                .getIdProvider().getFirstFreeId(MFElementHelper.getParentId(serviceDataProviders)
                                              , ISMTPServer.class, null, true);
        setAttribute(newElem, "id", firstFreeId.idValue);
        setAttribute(newElem, "name", (String) input.get("name"));
        final String jndiName = (String) input.get("jndiName");
        // isBlank counts null, empty and whitespace-only names as blank, so any of these leads to
        // the direct connection settings.
        if (StringUtils.isBlank(jndiName)) {
            setAttribute(newElem, "url", (String) input.get("url"));
            setAttribute(newElem, "port", (String) input.get("port"));
            // The map must hold a non-null Boolean under useSsl, because the value is cast and
            // unboxed.
            setAttribute(newElem, "useSsl",
                    Boolean.toString(((Boolean) input.get("useSsl")).booleanValue()));
            setAttribute(newElem, "username", (String) input.get("username"));
            String psw = (String) input.get("password");
            // Only Boolean.TRUE encrypts; in that case a null password is stored as an empty
            // string, and otherwise the password is stored as given.
            if (Boolean.TRUE.equals(input.get("cryptedPassword"))) {
                setAttribute(newElem, "cryptedPassword", "true");
                psw = psw != null ? PasswordHelper.encrypt(psw) : "";
            }
            setAttribute(newElem, "password", psw);
        } else {
            setAttribute(newElem, "jndiName", jndiName);
        }
        // The default sender is written in both branches.
        setAttribute(newElem, "defaultFrom", (String) input.get("defaultFrom"));
        addChild(newElem, serviceDataProviders, null);
        endOperationSession();
        setLabel("Add "
                + WebMLElementLabelProvider.INSTANCE.getText(newElem));
        if (selectWhenExecution) {
            select(newElem);
        }
    }

    @Override
    public final void undo() {
        delete(newElem);
        endOperationSession();
        select(serviceDataProviders);
    }

    @Override
    public final void redo() {
        addChild(newElem, serviceDataProviders, null);
        endOperationSession();
        select(newElem);
    }
}
