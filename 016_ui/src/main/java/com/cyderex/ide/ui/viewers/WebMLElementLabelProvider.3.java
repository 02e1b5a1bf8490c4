package com.cyderex.ide.ui.viewers;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.graphics.OverlayedImageDescriptor;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.NavigationHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.explorer.views.WRExplorerLabelProvider;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;
import com.cyderex.ide.units.ComponentsImages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public final class WebMLElementLabelProvider extends AbstractMFElementLabelProvider
        implements IWebMLElementLabelProvider {

    public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();

    private static final WRExplorerLabelProvider LABEL_PROVIDER = WRExplorerView.createLabelProvider();

    private static final Map<Class<? extends IWebMLElement>, AbstractCustomLabelProvider> CUSTOM_PROVIDERS = Maps.newHashMap();

    private static final Map<Class<? extends IWebMLElement>, WebMLImages.Key> IMAGE_KEYS = Maps.newHashMap();

    private static final Map<Class<? extends IWebMLElement>, Image> IMAGES = Maps.newHashMap();

    private static final Map<Class<? extends IWebMLElement>, ImageDescriptor> IMAGE_DESCRIPTORS = Maps.newHashMap();

    private static final Map<IMFImageProvider, Image> IMAGES_WITH_VRULES_OVR;

    private static final Map<Class<? extends IMFElement>, String> WEBML_STATIC_TEXTS = Maps.newHashMap();

    /**
     * Returns the text so a registration can also initialise a constant. When flagged, the text is
     * also registered as the generic name for new elements of that type.
     */
    private static String registerWebMLStaticText(Class<? extends IMFElement> publicType, String text,
            boolean registeringAsNewElementName) {
        WEBML_STATIC_TEXTS.put(publicType, text);
        if (registeringAsNewElementName) {
            WebMLElementHelper.registerGenericName(publicType, text);
        }
        return text;
    }

    /**
     * All three maps are filled from one key, so getImage(Class) and
     * getImageDescriptorByPublicType stay consistent for a type.
     */
    private static final void registerImage(Class<? extends IWebMLElement> publicType, WebMLImages.Key imgKey) {
        IMAGE_KEYS.put(publicType, imgKey);
        IMAGES.put(publicType, WebMLImages.get(imgKey));
        IMAGE_DESCRIPTORS.put(publicType, WebMLImages.getDescriptor(imgKey));
    }

    protected WebMLElementLabelProvider() {
        super("webml");
    }

    private static final Set<Class<? extends IWebMLElement>> NAME_ID_TYPES = Sets.newHashSet();

    private static final Map<Class<? extends IWebMLElement>, String[]> IDREFS_TYPES = Maps.newHashMap();

    /**
     * For types registered in IDREFS_TYPES, joins the non-empty values of the listed attributes
     * with single spaces. With attributes {from, to}, from="x1" and to empty, the result is "x1".
     * Other elements give their id attribute; non-model objects give "".
     */
    public String getIdRefsValue(Object element) {
        if (!(element instanceof IWebMLElement))
            return "";
        IWebMLElement modelElem = (IWebMLElement) element;
        Class<? extends IMFElement> type = modelElem.getPublicType();
        if (IDREFS_TYPES.containsKey(type)) {
            String[] idRefs = IDREFS_TYPES.get(type);
            String res = "";
            for (String idRef : idRefs) {
                String id = modelElem.valueOf("" + '@' + idRef);
                if (!id.equals("")) {
                    res += id + ' ';
                }
            }
            return res.trim();
        } else
            return modelElem.valueOf("@id");
    }

    @Override
    public String getText(Object element) {
        return getText(element, null);
    }

    /**
     * A null project is derived from the file holding the element's root. It stays null when the
     * root has no file.
     */
    public String getText(Object element, IProject project) {
        if (element instanceof IWebMLElement) {
            IWebMLElement modelElem = (IWebMLElement) element;
            if (project == null) {
                IFile modelFile = MFPlugin.getDefault().getFile(modelElem.getRootElement());
                project = modelFile != null ? modelFile.getProject() : null;
            }
            String txt = getWebMLElementText(modelElem, project);
            if (txt != null)
                return txt;
            else
                return super.getText(element);
        } else if (element instanceof ITeamLabelManager.TeamLabelInfo) {
            ITeamLabelManager.TeamLabelInfo teamLabelInfo = (ITeamLabelManager.TeamLabelInfo) element;
            String txt = getTeamLabelInfoText(teamLabelInfo);
            if (txt != null)
                return txt;
            else
                return "";
        } else if (element instanceof IProject)
            return LABEL_PROVIDER.getText(element);
        return super.getText(element);
    }

    /**
     * Precedence is custom provider, then name-or-id for NAME_ID_TYPES, then the registered
     * generic text. Null tells the caller to fall back to the superclass.
     */
    private String getWebMLElementText(IWebMLElement modelElem, IProject project) {
        Class<? extends IMFElement> type = modelElem.getPublicType();
        if (CUSTOM_PROVIDERS.containsKey(type)) {
            if (project == null) {
                IFile file = MFPlugin.getDefault().getFile(modelElem.getRootElement());
                project = file != null ? file.getProject() : null;
            }
            String text = CUSTOM_PROVIDERS.get(type).getWebMLElementText(modelElem, project);
            if (text != null)
                return text;
        }
        if (NAME_ID_TYPES.contains(type)) {
            String name = modelElem.valueOf("@name");
            // An empty name falls back to the final id, so these types never show a blank label.
            if (!name.equals(""))
                return name;
            else
                return modelElem.getFinalId();
        } else {
            String staticText = getGenericText(type);
            if (staticText != null)
                return staticText;

        }
        return null;
    }

    /**
     * Mirrors getWebMLElementText, but reads the raw dom4j element. With no element, NAME_ID_TYPES
     * fall through to the generic text. A null type always yields null.
     */
    private String getTeamLabelInfoText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
        Class<? extends IMFElement> type = teamLabelInfo.publicType;
        Element element = teamLabelInfo.modelElement;
        if (type != null) {
            if (CUSTOM_PROVIDERS.containsKey(type)) {
                String text = CUSTOM_PROVIDERS.get(type).getTeamLabelText(teamLabelInfo);
                if (text != null)
                    return text;
            }
            if (element != null && NAME_ID_TYPES.contains(type)) {
                String name = element.attributeValue("name", "");
                if (!name.equals(""))
                    return name;
                else
                    return element.attributeValue("id", "");
            } else {
                String staticText = getGenericText(type);
                if (staticText != null)
                    return staticText;

            }
        }
        return null;
    }

    public String getIdRefsAttributeAsText(IMFElement element, String attrName) {
        return getIdRefsAttributeAsStaticText(element, attrName);
    }

    /**
     * A null element or a blank attribute name gives "". No project is passed, so team labels are
     * never consulted here.
     */
    public static String getIdRefsAttributeAsStaticText(IMFElement elem, String attrName) {
        if (elem == null || attrName == null || attrName.trim().equals(""))
            return "";
        return getIdRefsValueAsText(elem.getRootElement(), elem.valueOf("" + '@' + attrName), null);
    }

    /**
     * Equality and hash code cover both text and element, and both may be null. Separator entries
     * with equal text are therefore equal to each other.
     */
    public static final class WebMLIdRefInfo {
        public final String text;
        public final IMFElement element;

        private WebMLIdRefInfo(String text, IMFElement element) {
            this.text = text;
            this.element = element;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof WebMLIdRefInfo) {
                final WebMLIdRefInfo other = (WebMLIdRefInfo) obj;
                if (Objects.equal(text, other.text) && Objects.equal(element, other.element)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(text, element);
        }
    }

    public static List<WebMLIdRefInfo> getIdRefs(IMFRootElement rootElement, String value, String invalidIdRefChar,
            IProject project) {
        List<WebMLIdRefInfo> res = Lists.newArrayList();
        // Expected to be non-blank; callers check this first. Each space-separated token yields
        // its dot segments with a "." entry between them, and tokens are separated by "|". For
        // "a.b c" where a resolves to Foo, b is unknown and c has team label Bar, with "?" as
        // marker: Foo, ".", ?b?, "|", Bar.
        String[] splittedRefs = StringUtils.split(value, ' ');
        for (int j = 0, size = splittedRefs.length; j < size; j++) {
            String mainIdRef = splittedRefs[j];
            String[] idRefs = StringUtils.split(mainIdRef, '.');
            for (int i = 0; i < idRefs.length; i++) {
                if (i > 0)
                    res.add(new WebMLIdRefInfo(".", null));
                String idRef = idRefs[i];
                // Lookup order is the model element first, then the project's team label, then the
                // marked raw id. The team label step runs only when a project is given.
                IMFElement elem = rootElement != null ? rootElement.getElementById(idRef) : null;
                if (elem != null)
                    res.add(new WebMLIdRefInfo(INSTANCE.getText(elem), elem));
                else {
                    // The element stored with a team label is always null, because this branch
                    // runs only when the lookup failed.
                    ITeamLabelManager.TeamLabel teamLabel = project != null
                            ? WRUIPlugin.getTeamLabelManager().getTeamLabel(idRef, project) : null;
                    if (teamLabel != null)
                        res.add(new WebMLIdRefInfo(teamLabel.label, elem));
                    else
                        res.add(new WebMLIdRefInfo(invalidIdRefChar + idRef + invalidIdRefChar, null));
                }
            }
            if (j < size - 1)
                res.add(new WebMLIdRefInfo("|", null));
        }
        return res;
    }

    public static String getIdRefsValueAsText(IMFRootElement rootElem, String value) {
        return getIdRefsValueAsText(rootElem, value, null);
    }

    public static String getIdRefsValueAsText(IMFRootElement rootElem, String value, IProject project) {
        return INSTANCE.getIdRefsValueAsText(rootElem, value, project, false);
    }

    public String getIdRefsValueAsText(IMFRootElement rootElem, String value, IProject project,
            boolean acceptAggragate) {
        // Returns "" when there is nothing to resolve against (no root and no project) or nothing
        // to resolve.
        if ((rootElem == null && project == null) || value == null || value.trim().equals(""))
            return "";

        String str = null;
        // In aggregate mode each space-separated token may carry an aggregate. Its bare value is
        // resolved without aggregates and wrapped as label(text). The pieces are then joined with
        // "|", matching the separator used by getIdRefs.
        if (acceptAggragate) {
            List<String> list = new ArrayList<String>();
            for (String s : StringUtils.split(value, ' ')) {
                NavigationHelper.SplitInfo pair = NavigationHelper.NavigatedAttributeInfo.split(s);
                s = pair.value;
                NavigationHelper.Aggregate aggregate = pair.aggregate;
                String newS = getIdRefsValueAsText(rootElem, s, project, false);
                if (aggregate != null)
                    newS = aggregate.label + '(' + newS + ')';
                list.add(newS);
            }
            str = StringUtils.join(list, "|");
        } else {
            StringBuffer sb = new StringBuffer();
            List<WebMLIdRefInfo> idRefs = getIdRefs(rootElem, value, "?", project);
            for (WebMLIdRefInfo p : idRefs)
                sb.append(p.text);
            str = sb.toString();
        }
        str = StringUtils.defaultString(str);
        // Abbreviation only applies for a positive width. StringUtils.abbreviate rejects widths
        // below 4.
        if (IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0)
            str = StringUtils.abbreviate(str, IMFElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
        return str;
    }

    public static String getIdRefsValueAsFullText(IMFRootElement rootElem, String value) {
        return getIdRefsValueAsFullText(rootElem, value, null);
    }

    /**
     * Same text as the non-aggregate path of getIdRefsValueAsText, but never abbreviated.
     */
    public static String getIdRefsValueAsFullText(IMFRootElement rootElem, String value, IProject project) {
        if ((rootElem == null && project == null) || value == null || value.trim().equals(""))
            return "";
        StringBuffer sb = new StringBuffer();
        List<WebMLIdRefInfo> idRefs = getIdRefs(rootElem, value, "?", project);
        for (WebMLIdRefInfo p : idRefs)
            sb.append(p.text);
        return sb.toString();
    }

    @Override
    public Image getImage(Object element) {
        // A Class argument is looked up directly in the registered images; it is not treated as a
        // model element.
        if (element instanceof IProject)
            return LABEL_PROVIDER.getImage(element);
        else if (element instanceof Class<?>)
            return IMAGES.get(element);
        else if (!(element instanceof IWebMLElement))
            return super.getImage(element);

        IWebMLElement modelElem = (IWebMLElement) element;

        ICustomLabelProvider customLabelProvider = getCustomLabelProvider(modelElem);
        // An image from a custom provider wins over the type image only when it is non-null. The
        // result may still be null for unregistered types.
        if (customLabelProvider != null) {
            IFile modelFile = MFPlugin.getDefault().getFile(modelElem.getRootElement());
            IProject project = modelFile != null ? modelFile.getProject() : null;
            Image image = customLabelProvider.getWebMLElementImage(modelElem, project);
            if (image != null)
                return image;
        }
        return IMAGES.get(modelElem.getPublicType());
    }

    public ICustomLabelProvider getCustomLabelProvider(IWebMLElement modelElem) {
        Class<? extends IMFElement> type = modelElem.getPublicType();
        return CUSTOM_PROVIDERS.get(type);
    }

    public ImageDescriptor getImageDescriptorByPublicType(Class<? extends IWebMLElement> type) {
        if (type == null)
            return null;
        return IMAGE_DESCRIPTORS.get(type);
    }

    /**
     * One overlaid image is cached per image provider, because each createImage allocates a new
     * SWT image. Cached images are kept for the life of the class.
     */
    private static Image getImageWithVRulesOverlay(IMFImageProvider imageProvider) {
        Image img = IMAGES_WITH_VRULES_OVR.get(imageProvider);
        if (img == null) {
            ImageDescriptor descriptor = imageProvider.getDescriptor();
            // Four overlay slots, of which only slot 1 is filled; the rest stay null.
            ImageDescriptor[] descriptors = new ImageDescriptor[4];
            descriptors[1] = ComponentsImages.VRULES_OVR.getDescriptor();
            img = new OverlayedImageDescriptor(descriptor, descriptors, new Point(16, 16)).createImage();
            IMAGES_WITH_VRULES_OVR.put(imageProvider, img);
        }
        return img;
    }

    public interface ICustomLabelProvider {
        String getWebMLElementText(IWebMLElement element, IProject project);

        Image getWebMLElementImage(IWebMLElement element, IProject project);
    }

    /**
     * Null from any method means "no custom result" and makes the caller use the generic handling.
     */
    private static abstract class AbstractCustomLabelProvider implements ICustomLabelProvider {
        @Override
        public String getWebMLElementText(IWebMLElement element, IProject project) {
            return null;
        }

        public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
            return null;
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            return null;
        }
    }

    private static final class AttributeLabelProvider extends AbstractCustomLabelProvider {
        private AttributeLabelProvider() {
            super();
        }

        /**
         * The project argument is not used; natures are read from the project of the attribute's
         * own file. Key state is decided first, so a key attribute never gets a derived icon.
         */
        private static IMFImageProvider getWebMLElementImageProvider(IAttribute attribute, IProject project) {
            boolean isKey = attribute.valueOf("@key").equals("true");

            boolean isVolatile = DomainModelHelper.isVolatile(attribute.getParentDomainClass());
            IFile file = MFPlugin.getDefault().getFile(attribute.getRootElement());
            boolean isMobile = file != null && file.isAccessible()
                    && ProjectNatures.hasNature(file.getProject(), "com.cyderex.ide.MobileNature");
            // Mapped when the project is mobile or the parent class is volatile. It also counts as
            // mapped when a column is set, or for a database-stored blob with a non-blank blob
            // column.
            boolean isMapped = isMobile || isVolatile || !attribute.valueOf("@db:column").equals("")
                    || (attribute.valueOf("@type").equals("blob") && attribute.valueOf("@storageType").equals("database")
                            && !StringUtils.isBlank(attribute.valueOf("@db:blobColumn")));
            // A table on a non-volatile attribute also marks it as derived.
            boolean isDerived = attribute.hasDerivationQuery()
                    || (!"".equals(attribute.valueOf("@db:table")) && !isVolatile);
            boolean isBPM = file != null && file.isAccessible() && ProjectNatures.hasNature(file.getProject(),
                    "com.cyderex.bpm.businessmodelingnature");
            // System model parts of business-modeling projects get the mapped icon even when
            // unmapped.
            boolean isSystemModelPart = isBPM && DomainModelHelper.isSystemModelPart(attribute);

            if (isKey) {
                if (isMapped)
                    if (isVolatile)
                        return WebMLImages.VOLATILE_KEY_ATTRIBUTE;
                    else
                        return WebMLImages.KEY_ATTRIBUTE;
                else if (isSystemModelPart)
                    return WebMLImages.KEY_ATTRIBUTE;
                else
                    return WebMLImages.KEY_ATTRIBUTE_UNMAPPED;
            } else {
                if (isDerived) {
                    if (DomainModelHelper.isSimpleDerived(attribute))
                        if (isVolatile)
                            return WebMLImages.VOLATILE_SIMPLE_DERIVED_ATTRIBUTE;
                        else
                            return WebMLImages.SIMPLE_DERIVED_ATTRIBUTE;
                    else if (isMapped)
                        if (isVolatile)
                            return WebMLImages.VOLATILE_DERIVED_ATTRIBUTE;
                        else
                            return WebMLImages.DERIVED_ATTRIBUTE;
                    else
                        return WebMLImages.DERIVED_ATTRIBUTE_UNMAPPED;
                } else if (isMapped)
                    if (isVolatile)
                        return WebMLImages.VOLATILE_ATTRIBUTE;
                    else
                        return WebMLImages.ATTRIBUTE;
                else if (isSystemModelPart)
                    return WebMLImages.ATTRIBUTE;
                else
                    return WebMLImages.ATTRIBUTE_UNMAPPED;
            }
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            IAttribute attribute = (IAttribute) element;
            IMFImageProvider imageProvider = getWebMLElementImageProvider(attribute, project);
            // Validation rules add an overlay to whichever icon was chosen.
            if (imageProvider != null)
                if (!attribute.getVRuleList().isEmpty())
                    return getImageWithVRulesOverlay(imageProvider);
                else
                    return imageProvider.get();
            return null;
        }

    }

    private static final class DomainClassLabelProvider extends AbstractCustomLabelProvider {
        private DomainClassLabelProvider() {
            super();
        }

        private static IMFImageProvider getWebMLElementImageProvider(IDomainClass dClass, IProject project) {
            IGeneralization gen = dClass.getGeneralization();

            boolean isMapped = isMapped(dClass, project);
            IFile file = MFPlugin.getDefault().getFile(dClass.getRootElement());
            boolean isBPM = file != null && file.isAccessible() && ProjectNatures.hasNature(file.getProject(),
                    "com.cyderex.bpm.businessmodelingnature");
            boolean isSystemModelPart = isBPM && DomainModelHelper.isSystemModelPart(dClass);
            // Subclasses are decided by volatility and derivation. The system-model exception
            // applies only to classes without a superclass.
            if (gen != null && gen.getSuperDomainClass() != null)
                if (DomainModelHelper.isVolatile(dClass))
                    return dClass.hasDerivationQuery() ? WebMLImages.VOLATILE_DERIVED_DOMAIN_CLASS
                            : WebMLImages.VOLATILE_SUB_DOMAIN_CLASS;
                else
                    return dClass.hasDerivationQuery() ? (isMapped ? WebMLImages.DERIVED_DOMAIN_CLASS
                            : WebMLImages.DERIVED_DOMAIN_CLASS_UNMAPPED)
                            : (isMapped ? WebMLImages.SUB_DOMAIN_CLASS : WebMLImages.SUB_DOMAIN_CLASS_UNMAPPED);
            else if (DomainModelHelper.isVolatile(dClass))
                return WebMLImages.VOLATILE_DOMAIN_CLASS;
            else
                return isMapped || isSystemModelPart ? WebMLImages.DOMAIN_CLASS : WebMLImages.DOMAIN_CLASS_UNMAPPED;
        }

        @Override
        public Image getWebMLElementImage(IWebMLElement element, IProject project) {
            IDomainClass dClass = (IDomainClass) element;
            IMFImageProvider imageProvider = getWebMLElementImageProvider(dClass, project);
            if (imageProvider != null) {
                if (dClass.hasVRules())
                    return getImageWithVRulesOverlay(imageProvider);
                return imageProvider.get();
            }
            return null;

        }

        /**
         * Mobile projects count every class as mapped. Otherwise both database and table must be
         * set.
         */
        private static boolean isMapped(IDomainClass dClass, IProject project) {
            if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
                return true;
            if (dClass.valueOf("@db:database").equals("") || dClass.valueOf("@db:table").equals(""))
                return false;
            return true;
        }
    }

}
