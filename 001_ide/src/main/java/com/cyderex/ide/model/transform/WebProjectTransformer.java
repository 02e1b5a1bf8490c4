/*
 * Builds a dom4j transformer for web project documents by registering pairs of node filters and
 * attribute handlers on the inherited transformer. The constructor creates one IdManager, one
 * ElementRetrieverProvider and one model Context, and passes those same instances to many
 * handlers. Id generation, element lookup and query context are therefore shared by every handler
 * in a run. IdManager and ElementRetrieverProvider are also added as transformer listeners, so
 * they receive transform events. A custom error handler logs unknown id references instead of
 * failing.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.cyderex.commons.dom4j.NodeFilters;
import com.cyderex.commons.dom4j.transform.DefaultErrorHandler;
import com.cyderex.commons.dom4j.transform.DefaultTransformListener;
import com.cyderex.commons.dom4j.transform.InvalidInputException;
import com.cyderex.commons.dom4j.transform.Scope;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TransformContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.model.Constants;
import com.cyderex.model.ProjectType;
import com.cyderex.model.query.Context;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.QName;
import org.eclipse.core.runtime.OperationCanceledException;

public class WebProjectTransformer extends
		AbstractWebProjectTransformer {

	public WebProjectTransformer(final @Nonnull String idSuffix,
			final @Nullable ComponentsProjectType supportedComponentsType) {
		// The suffix goes to the IdManager, which is registered as a listener and shared by both
		// id handlers below.
		final IdManager idGenerator = new IdManager(idSuffix);
		getTransformer().addListener(idGenerator);
		// A single Context, built over a throwaway directory, is shared by every
		// parameter-binding, variable and layout handler below.
		final Context modelContext = createContext();
		getTransformer().addListener(new DefaultTransformListener() {
			@Override
			public void documentChanged(TransformContext context, Document document) {
				modelContext.setProject(modelContext.getProject());
			}			
		});
		// Added as a listener and then passed to each handler that resolves elements, so all of
		// them read from the same provider.
		final ElementRetrieverProvider elementRetrieverProvider = new ElementRetrieverProvider();
		getTransformer().addListener(elementRetrieverProvider);
		final IModelInfoProvider infoProvider = new ModelInfoProvider(supportedComponentsType);

		// Ids matched by the filter built with false are handled at document scope, and ids
		// matched with true at universe scope; both handlers use the shared IdManager.
		addHandler(new WebIdAttributeFilter(false, getInputRegistry()), new IdAttributeHandler(Scope.DOCUMENT, Optional.of(idGenerator)));
		addHandler(new WebIdAttributeFilter(true, getInputRegistry()), new IdAttributeHandler(Scope.UNIVERSE, Optional.of(idGenerator)));
	
		addHandler(new RefAttributeFilter(infoProvider), new RefAttributeHandler(infoProvider));
	
		// Each conditional-expression element kind needs its own filter on its expression
		// attribute, and each filter gets a separate handler instance.
		addHandler(NodeFilters.attributeLimited("expression", "ConditionalExpression"), new ConditionalExpressionAttributeHandler());
		addHandler(NodeFilters.attributeLimited("expression", "RootConditionalExpression"), new ConditionalExpressionAttributeHandler());
		addHandler(NodeFilters.attributeLimited("expression", "PreConditionalExpression"), new ConditionalExpressionAttributeHandler());
		addHandler(NodeFilters.attributeLimited("expression", "SourceConditionalExpression"), new ConditionalExpressionAttributeHandler());
		addHandler(NodeFilters.attributeLimited("expression", "TargetConditionalExpression"), new ConditionalExpressionAttributeHandler());
		addHandler(NodeFilters.attributeLimited("expression", "DisconnectTargetConditionalExpression"), new ConditionalExpressionAttributeHandler());

		addHandler(NodeFilters.attribute("derivationQuery"), new DerivationQueryAttributeHandler());
		
		// These handlers receive the input registry, the shared element retriever provider and the
		// shared context.
		addHandler(NodeFilters.attributeLimited("source", "ParameterBinding"), new ParameterBindingSourceAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited("target", "ParameterBinding"), new ParameterBindingTargetAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited("parameter", "Variable"), new VariableParameterAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		
		// Layout-namespace elements are matched by qualified name; the manual order attributes are
		// handled the same way on both Unit and Component layout elements, with one handler
		// instance per filter.
		addHandler(NodeFilters.attributeLimited(QName.get("attribute"), QName.get("Attribute", Constants.LAYOUT_NS)), new LayoutAttributeAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited(QName.get("field"), QName.get("Field", Constants.LAYOUT_NS)), new LayoutFieldAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited(QName.get("event"), QName.get("Event", Constants.LAYOUT_NS)), new LayoutEventAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited(QName.get("manualAttributeOrder"), QName.get("Unit", Constants.LAYOUT_NS)), new ManualAttributeOrderAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited(QName.get("manualFieldOrder"), QName.get("Unit", Constants.LAYOUT_NS)), new ManualFieldOrderAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited(QName.get("manualEventOrder"), QName.get("Unit", Constants.LAYOUT_NS)), new ManualEventOrderAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited(QName.get("manualAttributeOrder"), QName.get("Component", Constants.LAYOUT_NS)), new ManualAttributeOrderAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited(QName.get("manualFieldOrder"), QName.get("Component", Constants.LAYOUT_NS)), new ManualFieldOrderAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		addHandler(NodeFilters.attributeLimited(QName.get("manualEventOrder"), QName.get("Component", Constants.LAYOUT_NS)), new ManualEventOrderAttributeHandler(getInputRegistry(), elementRetrieverProvider, modelContext));
		
		// Overrides the transformer's error handling for two cases and leaves every other case to
		// DefaultErrorHandler.
		getTransformer().setErrorHandler(new DefaultErrorHandler() {
			@Override
			public void handleUndeclaredToken(final Token token, final Node referant)
					throws InvalidInputException
			{
				// An id that is referenced but never declared is only logged, so the transform
				// continues past it.
				Logs.logError(String.format("Invalid id %s referenced by %s", token.getValue(), referant));
			}

			@Override
			public void handlerListenerError(final Exception e)
			{
				// Cancellation is rethrown so that it stops the transform instead of being treated
				// as an ordinary listener error.
				if (e instanceof OperationCanceledException)
					throw (OperationCanceledException)e;
				
				super.handlerListenerError(e);
			}
		});
	}

	/**
	 * Created once when the class loads and used only as the project location of the contexts
	 * built below.
	 */
	private static final File FAKE_PROJECT_DIR = Files.createTempDir();

	static {
		// File.deleteOnExit removes a directory at JVM exit only if it is empty at that point.
		FAKE_PROJECT_DIR.deleteOnExit();
	}

	/**
	 * Each transformer instance gets its own web project context, all rooted at the shared temp
	 * directory.
	 */
	private static Context createContext() {
		return Context.builder(ProjectType.WEBPROJECT, FAKE_PROJECT_DIR).build();
	}
}
