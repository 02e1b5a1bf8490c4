package com.cyderex.ide.ui.viewers;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.viewers.AbstractMFElementLabelProvider;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.IWebMLElementLabelProvider;
import com.cyderex.ide.core.LabelConditionalExpressionCustom;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IScreenSet;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dialogs.SelectionExpressionToken;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

/*
 * Label provider for WebML model elements. The nested custom label providers
 * supply text and images for specific kinds of model element.
 */
@SuppressWarnings("restriction")
public final class WebMLElementLabelProvider extends AbstractMFElementLabelProvider  implements IWebMLElementLabelProvider {
	/**
	 * Shared instance, also handed to LabelConditionalExpressionCustom as the label provider when
	 * building restriction text.
	 */
	public static final WebMLElementLabelProvider INSTANCE = new WebMLElementLabelProvider();

	/**
	 * Base for the nested providers: every method returns null, so a subclass overrides only the
	 * kinds of label it supplies and yields null for the rest.
	 */
	private abstract static class AbstractCustomLabelProvider implements ICustomLabelProvider {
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

	private static final class BundleKeyProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return new StringBuilder().append("Bundle Key ").append(element.valueOf("@name")).toString();
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return new StringBuilder().append("Bundle Key ").append(teamLabelInfo.modelRootElement.attributeValue("name", "")).toString();
		}
	}

	private static final class ToolbarLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IToolbar pk = (IToolbar)element;
			return WebMLImages.get(WebMLImages.Key.TOOLBAR);
		}
	}
	private static final class ServiceDataProviderLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// Precedence is the name attribute if non-empty, else the registered type's label,
			// else the raw type string. With no project no type lookup is done, so an unnamed
			// provider shows its raw type.
			if (teamLabelInfo.modelElement != null) {
				String type = teamLabelInfo.modelElement.attributeValue("type", "");
				String label = type;
				if (teamLabelInfo.project != null) {
					ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(teamLabelInfo.project);
					IServiceDataProviderType serviceDataProviderType = UnitHelper.getServiceDataProviderType(type, null, componentsProjectType);
					if (serviceDataProviderType != null) {
						label = serviceDataProviderType.getLabel();
					}
				}
				return StringUtils.defaultIfEmpty(teamLabelInfo.modelElement.attributeValue("name", ""), label);
			}
			// Reached only when the team label has no model element; the base returns null.
			return super.getTeamLabelText(teamLabelInfo);
		}
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IServiceDataProvider serviceDataProvider = (IServiceDataProvider)element;
			// The name overrides the type label exactly as in the team label text, so both views
			// show the same string for the same element.
			if (serviceDataProvider != null) {
				String type = serviceDataProvider.valueOf("@type");
				String label = type;
				if (project != null) {
					ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
					IServiceDataProviderType serviceDataProviderType = UnitHelper.getServiceDataProviderType(type, null, componentsProjectType);
					if (serviceDataProviderType != null) {
						label = serviceDataProviderType.getLabel();
					}
				}
				return StringUtils.defaultIfEmpty(serviceDataProvider.valueOf("@name"), label);
			}
			return super.getWebMLElementText(element, project);
		}
		@Override
		public Image getWebMLElementImage(IWebMLElement element,IProject project) {
			// Without a project the type cannot be resolved, so the generic icon is used.
			if (project == null) {
				return WebMLImages.SERVICE_DATA_PROVIDER.get();
			}
			IServiceDataProvider serviceDataProvider = (IServiceDataProvider)element;
			String type = serviceDataProvider.valueOf("@type");
			ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
			IServiceDataProviderType serviceDataProviderType = UnitHelper.getServiceDataProviderType(type, null, componentsProjectType);
			if (serviceDataProviderType != null) {
				// The icon is looked up by type and by the element's name; an unregistered type or
				// a null icon falls back to the generic icon.
				Image icon = serviceDataProviderType.getIcon(element.valueOf("@name"));
				if (icon != null) {
					return icon;
				}
			}
			return WebMLImages.SERVICE_DATA_PROVIDER.get();
		}
	}

	private static final class DataServiceRestrictionProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IDataServiceRestriction restriction = (IDataServiceRestriction) element;
			// never true: the expression-based text is disabled
			if ("".equals("xxxxx")) {
				String txt = null;
				try {
					String expression = restriction.valueOf("@expression");
					if (!Strings.isNullOrEmpty(expression)) {
						LabelConditionalExpressionCustom labelCondExp = LabelConditionalExpressionCustom.getLabelConditionalExpressionCustom(restriction, expression,  WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH, INSTANCE);
						txt = labelCondExp != null ? labelCondExp.label : null;
					} else {
						List<SelectionExpressionToken> currentExpTokens = SelectionExpressionToken.getResultAsToken(restriction);
						if (currentExpTokens != null) {
							List<String> list = Lists.newArrayList();
							for (SelectionExpressionToken p : currentExpTokens) {
								list.add(p.label);
							}
							// Token labels are joined with single spaces; a null token list leaves
							// the text null.
							txt = Joiner.on(' ').join(list);
						}
					}
				}catch (Exception e) {Logs.logError(e, WRUIPlugin.getDefault().getBundle());}
				if (!Strings.isNullOrEmpty(txt)) {
					return txt;
				}
			}
			return super.getWebMLElementText(element, project);
		}
	}

	/**
	 * Returns null for all three, the same result as the base class.
	 */
	private static final class LayoutViewerProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return null;
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return null;
		}
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			return null;
		}
	}

	private static final class LocaleLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String country = element.valueOf("@country");
			String language = element.valueOf("@language");
			String txt = getWebMLElementText(country, language);
			if (txt != null) {
				return txt;
			}
			return element.valueOf("@id");
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String country = teamLabelInfo.modelRootElement.attributeValue("country", "");
			String language = teamLabelInfo.modelRootElement.attributeValue("language", "");
			String txt = getWebMLElementText(country, language);
			if (txt != null) {
				return txt;
			}
			return teamLabelInfo.modelRootElement.attributeValue("id", "");
		}
		/**
		 * Builds an English display name from the language and country codes, e.g. language "it"
		 * and country "IT" give "Italian [ Italy ]", and an empty country gives just "Italian".
		 * The result is never null; both codes empty give an empty string.
		 */
		private static String getWebMLElementText(String country, String language) {
			Locale locale = new Locale(language, country);
			String countryName = locale.getDisplayCountry(Locale.ENGLISH).equals("") ?
					"" : new StringBuilder().append(" [ ").append(locale.getDisplayCountry(Locale.ENGLISH)).append(" ]").toString();
			return (new StringBuilder()).append(locale.getDisplayLanguage(Locale.ENGLISH)).append(countryName).toString();
		}
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			ILocale locale = (ILocale)element;
			if (locale.isDefaultLocale()) {
				// Overlay arguments are positional. A default locale puts DEFAULT2_OVR in the
				// third slot, the one pages use for the landmark overlay.
				return WebMLImages.get(WebMLImages.Key.I18N, null, null, WebMLImages.Key.DEFAULT2_OVR, null);
			}
			return WebMLImages.get(WebMLImages.Key.I18N);
		}
	}

	private static final class LayoutParameterProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return new StringBuilder().append("LayoutParameter [").append(element.valueOf("@name")).append("]").toString();
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return new StringBuilder().append("LayoutParameter [").append(teamLabelInfo.modelRootElement.attributeValue("name", "")).append("]").toString();
		}
	}

	private static final class LinkedResourcesProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			return new StringBuilder().append("Linked Resources ").append(element.valueOf("@path")).toString();
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			return new StringBuilder().append("Linked Resources ").append(teamLabelInfo.modelRootElement.attributeValue("path", "")).toString();
		}
	}

	private static final class PageLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IPage p = (IPage)element;
			// A content page gets its own icon with no overlays, whatever its other flags.
			if (p.isContentPage()) {
				return WebMLImages.get(WebMLImages.Key.CONTENT_PAGE);
			}
			// Slot order for pages is protected, home, landmark, default. Only top-level pages can
			// show the home overlay.
			if (p.isTopLevel()) {
				boolean home = p.isHome();
				boolean landmark = p.contributeLandmarks();
				boolean def = p.isDefault();
				boolean prot = p.isProtected();
				if (home || landmark || def || prot) {
					return WebMLImages.get(WebMLImages.Key.PAGE, prot ? WebMLImages.Key.PROTECTED_OVR : null, home ? WebMLImages.Key.HOME_OVR : null, landmark ? WebMLImages.Key.LANDMARK_OVR : null, def ? WebMLImages.Key.DEFAULT_OVR : null);
				}
			}
			else {
				// Nested pages leave the home slot empty even if isHome() is true.
				boolean landmark = p.contributeLandmarks();
				boolean def = p.isDefault();
				boolean prot = p.isProtected();
				if (landmark || def || prot) {
					return WebMLImages.get(WebMLImages.Key.PAGE, prot ? WebMLImages.Key.PROTECTED_OVR : null, null, landmark ? WebMLImages.Key.LANDMARK_OVR : null, def ? WebMLImages.Key.DEFAULT_OVR : null);
				}
			}
			// Plain icon when no flag applies, instead of an overlaid image with all slots null.
			return WebMLImages.get(WebMLImages.Key.PAGE);
		}
	}

	private static final class ScreenLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IScreen p = (IScreen)element;
			boolean home = p.isHome();
			boolean prot = p.isProtected();
			boolean login = p.isLogin();
			if (home || prot || login) {
				// Protected and login share the first slot; a protected login screen shows only
				// the protected overlay.
				return WebMLImages.get(WebMLImages.Key.SCREEN, prot ? WebMLImages.Key.PROTECTED_OVR : login ? WebMLImages.Key.LOGIN_OVR : null, home ? WebMLImages.Key.HOME_OVR : null, null, null);
			}
			return WebMLImages.get(WebMLImages.Key.SCREEN);
		}
	}

	private static final class ScreenSetLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IScreenSet p = (IScreenSet)element;
			boolean prot = p.isProtected();
			if (prot) {
				return WebMLImages.get(WebMLImages.Key.SCREEN_SET, prot ? WebMLImages.Key.PROTECTED_OVR : null, null, null, null);
			}
			return WebMLImages.get(WebMLImages.Key.SCREEN_SET);
		}
	}

	private static final class SiteViewLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			ISiteView p = (ISiteView)element;
			boolean home = p.isHomeSiteView();
			boolean prot = p.isProtected();
			if (home || prot) {
				return WebMLImages.get(WebMLImages.Key.SITE_VIEW, prot ? WebMLImages.Key.PROTECTED_OVR : null, home ? WebMLImages.Key.HOME_OVR : null, null, null);
			}
			return WebMLImages.get(WebMLImages.Key.SITE_VIEW);
		}
	}

	private static final class WebViewLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IWebView p = (IWebView)element;
			boolean home = p.isHomeWebView();
			boolean prot = p.isProtected();
			if (home || prot) {
				// Same slot order as site views, protected then home, through the WEB_VIEW image
				// entry.
				return WebMLImages.WEB_VIEW.get(prot ? WebMLImages.PROTECTED_OVR : null, home ? WebMLImages.HOME_OVR : null, null, null);
			}
			return WebMLImages.WEB_VIEW.get();
		}
	}

	private static final class AreaLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			IArea area = (IArea)element;
			boolean landmark = area.contributeLandmarks();
			boolean def = area.isDefault();
			boolean prot = area.isProtected();
			if (landmark || def || prot) {
				// Areas follow the page slot order but never show a home overlay.
				return WebMLImages.get(WebMLImages.Key.AREA, prot ? WebMLImages.Key.PROTECTED_OVR : null, null, landmark ? WebMLImages.Key.LANDMARK_OVR : null, def ? WebMLImages.Key.DEFAULT_OVR : null);
			}
			return WebMLImages.get(WebMLImages.Key.AREA);
		}
	}

	private static final class WebModelLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			// Natures are tested in this order, so a project with several natures gets the label
			// of the first match. Other projects get the base text.
			if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
				return "Mobile Model";
			}
			else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
				return "Service Model";
			}
			else if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
				return "Action Model";
			}
			return super.getWebMLElementText(element, project);
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			// A null team label info skips the nature checks and falls through to the base.
			if (teamLabelInfo != null) {
				if (ProjectNatures.hasNature(teamLabelInfo.project, "com.cyderex.ide.MobileNature")) {
					return "Mobile Model";
				}
				else if (ProjectNatures.hasNature(teamLabelInfo.project, "com.cyderex.ide.DataServiceNature")) {
					return "Service Model";
				}
				else if (ProjectNatures.hasNature(teamLabelInfo.project, "com.cyderex.bpm.businessmodelingnature")) {
					return "Action Model";
				}
			}
			return super.getTeamLabelText(teamLabelInfo);
		}
	}

	private static final class ComponentConfigurationLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			String name = element.valueOf("@componentType");
			// A missing or empty componentType is shown as "<Unknown>".
			if (name.equals("")) {
				return "<Unknown>";
			}
			return name;
		}
		@Override
		public String getTeamLabelText(ITeamLabelManager.TeamLabelInfo teamLabelInfo) {
			String name = teamLabelInfo.modelRootElement.attributeValue("componentType", "");
			if (name.equals("")) {
				return "<Unknown>";
			}
			return name;
		}
	}

	@SuppressWarnings("restriction")
	private static final class VRuleElementLabelProvider extends AbstractCustomLabelProvider {
		@Override
		public Image getWebMLElementImage(IWebMLElement element, IProject project) {
			// Without a project the validation container cannot be resolved, so the unknown-rule
			// icon is used.
			if (project == null) {
				return com.cyderex.ide.components.ui.graphics.ValidationImage.UNKNOWN_VALIDATION_RULE.get();
			}
			IValidationContainer vRule = project != null ? VRuleHelper.getValidationContainer((ISubVRulesContainer)element, project) : null;
			// The specific condition types are tested first and the generic components label
			// provider handles any other container. A container matching several interfaces gets
			// the first matching image.
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IKeyCondition) {
				return ComponentsImages.KEY_CONDITION.get();
			}
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IAttributesCondition) {
				return ComponentsImages.ATTRIBUTES_CONDITION.get();
			}
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IAssociationRoleCondition) {
				return ComponentsImages.ASSOCIATION_ROLE_CONDITION.get();
			}
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IConditionalExpression) {
				return ComponentsImages.CONDITIONAL_EXPRESSION.get();
			}
			if (vRule != null) {
				return com.cyderex.ide.components.ui.viewers.ComponentsViewers.LABEL_PROVIDER.getImage(vRule);
			}
			// No validation container resolved for the element.
			return com.cyderex.ide.components.ui.graphics.ValidationImage.UNKNOWN_VALIDATION_RULE.get();
		}
		@Override
		public String getWebMLElementText(IWebMLElement element, IProject project) {
			IValidationContainer vRule = VRuleHelper.getValidationContainer((ISubVRulesContainer)element, project);
			// Only conditional expressions get text from the components label provider; other
			// rules get the base text.
			if (vRule instanceof com.cyderex.ide.components.core.model.validation.IConditionalExpression) {
				return com.cyderex.ide.components.ui.viewers.ComponentsViewers.LABEL_PROVIDER.getText(vRule);
			}
			return super.getWebMLElementText(element, project);
		}
	}

}
