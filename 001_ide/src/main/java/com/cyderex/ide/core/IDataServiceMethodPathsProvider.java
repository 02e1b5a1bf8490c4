/*
 * Strategies that build REST-style path strings for a service class from the normalized name of
 * its domain class, always under the data/ prefix. The combined provider unions the outputs of the
 * other two.
 */
package com.cyderex.ide.core;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceClass;

import java.util.Collection;

interface IDataServiceMethodPathsProvider {

	abstract class AbstractPathsProvider implements IDataServiceMethodPathsProvider {

		protected static final String PREFIX = "data/";

		/**
		 * Returns null when there is no service class, or when that class has no domain class;
		 * otherwise it normalizes the domain class's name attribute.
		 */
		protected static String getNormalizedClassName(IServiceClass serviceClass) {
			if (serviceClass == null) {
				return null;
			}
			IDomainClass dClass = serviceClass.getDomainClass();
			if (dClass == null) {
				return null;
			}
			String name = dClass.valueOf("@name");
			return ClassHelper.toValidClassName(name);
		}
	}

	public Collection<String> computePaths(IServiceClass serviceClass);

	IDataServiceMethodPathsProvider NORMALIZED_CLASS_NAME = new AbstractPathsProvider() {

		public Collection<String> computePaths(IServiceClass serviceClass) {
			return ImmutableSet.of(new StringBuilder().append(PREFIX).append(getNormalizedClassName(serviceClass)).toString());
		}

	};

	IDataServiceMethodPathsProvider OBJECT_ID = new AbstractPathsProvider() {

		public Collection<String> computePaths(IServiceClass serviceClass) {
			// For a normalized name N, this gives the single path data/N/{object-id}.
			return ImmutableSet.of(new StringBuilder().append(PREFIX).append(getNormalizedClassName(serviceClass))
					.append("/{object-id}").toString());
		}

	};

	IDataServiceMethodPathsProvider NORMALIZED_CLASS_NAME_AND_OBJECT_ID = new AbstractPathsProvider() {

		public Collection<String> computePaths(IServiceClass serviceClass) {
			// A hash set merges the two results, so for a name N it holds data/N and
			// data/N/{object-id}, in no fixed order.
			Collection<String> paths = Sets.newHashSet();
			paths.addAll(NORMALIZED_CLASS_NAME.computePaths(serviceClass));
			paths.addAll(OBJECT_ID.computePaths(serviceClass));
			return paths;
		}

	};

}
