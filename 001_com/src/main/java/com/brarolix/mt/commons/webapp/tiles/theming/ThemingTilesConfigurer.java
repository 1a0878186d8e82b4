/*
 * Spring bean that starts and stops a Tiles container whose definitions factory resolves
 * definitions by theme. Spring sets the definition paths, the factory class and the servlet
 * context, then calls afterPropertiesSet. That wraps the servlet context in a Tiles application
 * context and runs the initializer, whose container factory assembles the container by hand. It
 * builds a ThemingDefinitionDAO over the resolved definition URLs and hands it to an instance of
 * the configured factory class. destroy passes shutdown to the same initializer.
 */
package com.brarolix.mt.commons.webapp.tiles.theming;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tiles.TilesApplicationContext;
import org.apache.tiles.TilesContainer;
import org.apache.tiles.TilesException;
import org.apache.tiles.context.TilesRequestContextFactory;
import org.apache.tiles.definition.DefinitionsFactory;
import org.apache.tiles.definition.DefinitionsFactoryException;
import org.apache.tiles.definition.DefinitionsReader;
import org.apache.tiles.definition.digester.DigesterDefinitionsReader;
import org.apache.tiles.evaluator.AttributeEvaluatorFactory;
import org.apache.tiles.factory.AbstractTilesContainerFactory;
import org.apache.tiles.factory.BasicTilesContainerFactory;
import org.apache.tiles.impl.BasicTilesContainer;
import org.apache.tiles.locale.LocaleResolver;
import org.apache.tiles.preparer.PreparerFactory;
import org.apache.tiles.startup.AbstractTilesInitializer;
import org.apache.tiles.startup.TilesInitializer;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.servlet.view.tiles2.SpringBeanPreparerFactory;
import org.springframework.web.servlet.view.tiles2.SpringTilesApplicationContextFactory;

public class ThemingTilesConfigurer implements ServletContextAware, InitializingBean, DisposableBean {

	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * One initializer per configurer, shared by afterPropertiesSet and destroy, so the container
	 * that was started is the one torn down.
	 */
	private final TilesInitializer tilesInitializer = new NetworksTilesInitializer();

	private String[] definitions;

	private ServletContext servletContext;

	/**
	 * Instantiated by reflection through its no-argument constructor, so the class given must be
	 * concrete and have an accessible one.
	 */
	private Class<? extends ThemingDefinitionsFactory> definitionsFactoryClass;

	/**
	 * Set the file paths of the definitions for this application context.
	 */
	public void setDefinitions(String[] definitions) {
		// Stored as given; null is only rejected later, when the container resolves its source
		// URLs.
		this.definitions = definitions;
		if (definitions != null) {
			String defs = StringUtils.arrayToCommaDelimitedString(definitions);
			if (logger.isInfoEnabled()) {
				logger.info("ThemingTilesConfigurer: adding definitions [" + defs + "]");
			}
		}
	}

	@Required
	public void setDefinitionsFactoryClass(Class<? extends ThemingDefinitionsFactory> definitionsFactoryClass) {
		this.definitionsFactoryClass = definitionsFactoryClass;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void afterPropertiesSet() throws TilesException {
		SpringTilesApplicationContextFactory factory = new SpringTilesApplicationContextFactory();
		// servletContext must already be set here; Spring's ServletContextAware callback runs
		// before afterPropertiesSet.
		TilesApplicationContext preliminaryContext = factory.createApplicationContext(this.servletContext);
		tilesInitializer.initialize(preliminaryContext);
	}

	public void destroy() throws TilesException {
		tilesInitializer.destroy();
	}

	/**
	 * Subclass Tiles container factory to replace DefinitionsFactory.
	 */
	private class NetworksTilesInitializer extends AbstractTilesInitializer {
		/**
		 * The initializer takes its container factory from this method, so every container it
		 * builds comes from ThemedTilesContainerFactory.
		 */
		@Override
		protected AbstractTilesContainerFactory createContainerFactory(final TilesApplicationContext context) {
			return new ThemedTilesContainerFactory();
		}
	}

	private class ThemedTilesContainerFactory extends BasicTilesContainerFactory {

		@Override
		public TilesContainer createContainer(final TilesApplicationContext applicationContext) {

			// Builds the container by wiring each part in turn. The request context factory comes
			// first because the definitions, evaluator, preparer and renderer factories all take
			// it. The renderer factory also needs the container and the evaluator factory. No
			// locale resolver is passed.
			final BasicTilesContainer container = instantiateContainer(applicationContext);
			final TilesRequestContextFactory requestContextFactory = createRequestContextFactory(applicationContext);
			container.setRequestContextFactory(requestContextFactory);
			container.setApplicationContext(applicationContext);
			container.setDefinitionsFactory(createDefinitionsFactory(applicationContext, requestContextFactory, null));
			final AttributeEvaluatorFactory attributeEvaluatorFactory = createAttributeEvaluatorFactory(
					applicationContext, requestContextFactory, null);
			container.setAttributeEvaluatorFactory(attributeEvaluatorFactory);
			container.setPreparerFactory(createPreparerFactory(applicationContext, requestContextFactory));
			container.setRendererFactory(createRendererFactory(applicationContext, requestContextFactory, container,
					attributeEvaluatorFactory));

			return container;
		}

		@Override
		protected List<URL> getSourceURLs(TilesApplicationContext applicationContext,
				TilesRequestContextFactory contextFactory) {
			// Null definitions raise DefinitionsFactoryException. Each entry is resolved through
			// the application context and may match several resources. All URLs are gathered in
			// the order the entries appear.
			if (null == definitions) {
				throw new DefinitionsFactoryException("definitions must not be null");
			}

			try {
				List<URL> result = new LinkedList<URL>();
				for (String definition : definitions) {
					result.addAll(applicationContext.getResources(definition));
				}
				return result;
			} catch (IOException ex) {
				throw new DefinitionsFactoryException("Cannot load definition URLs", ex);
			}
		}

		@Override
		protected DefinitionsReader createDefinitionsReader(TilesApplicationContext applicationContext,
				TilesRequestContextFactory contextFactory) {
			DigesterDefinitionsReader reader = new DigesterDefinitionsReader();
			Map<String, String> map = new HashMap<String, String>();
			// Turns off XML validation in the digester reader through its init parameters.
			map.put("org.apache.tiles.definition.digester.DigesterDefinitionsReader.PARSER_VALIDATE",
					Boolean.FALSE.toString());
			reader.init(map);
			return reader;
		}

		@Override
		protected DefinitionsFactory createDefinitionsFactory(TilesApplicationContext applicationContext,
				TilesRequestContextFactory contextFactory, LocaleResolver resolver) {
			// The DAO gets a fresh reader and the full list of source URLs. The factory instance
			// then reads definitions through it, for the theme of each request.
			ThemingDefinitionDAO definitionDao = new ThemingDefinitionDAO();
			definitionDao.setReader(createDefinitionsReader(applicationContext, contextFactory));
			definitionDao.setSourceURLs(getSourceURLs(applicationContext, contextFactory));

			// setup Networks definitions factory
			try {
				ThemingDefinitionsFactory factory = ThemingTilesConfigurer.this.definitionsFactoryClass.newInstance();
				factory.setDefinitionDao(definitionDao);
				return factory;
			} catch (InstantiationException e) {
				throw new DefinitionsFactoryException("Unable to instantiate Definitions Factory for class: "
						+ ThemingTilesConfigurer.this.definitionsFactoryClass.getCanonicalName(), e);
			} catch (IllegalAccessException e) {
				throw new DefinitionsFactoryException("Unable to instantiate Definitions Factory for class: "
						+ ThemingTilesConfigurer.this.definitionsFactoryClass.getCanonicalName(), e);
			}
		}

		@Override
		protected PreparerFactory createPreparerFactory(
				TilesApplicationContext applicationContext, TilesRequestContextFactory contextFactory) {
			// View preparers are looked up as Spring beans.
			return new SpringBeanPreparerFactory();
		}
	}
}
