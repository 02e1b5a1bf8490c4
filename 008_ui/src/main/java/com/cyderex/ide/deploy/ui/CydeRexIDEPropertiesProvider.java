/*
 * Reads the RUNTIME_DIGEST_PROVIDERS preference of the UI plugin and splits it into two parallel
 * lists, labels and values, each led by an empty entry so that index 0 means no choice; for
 * "a=x|b=y" it returns (["", "a", "b"], ["", "x", "y"]).
 */
package com.cyderex.ide.deploy.ui;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

public final class CydeRexIDEPropertiesProvider {

	private CydeRexIDEPropertiesProvider() {
	}

	public static final ImmutablePair<List<String>, List<String>> getDigestProviders() {

		IPreferenceStore preferenceStore = WRUIPlugin.getDefault().getPreferenceStore();

		List<String> providersList = Lists.newArrayList();
		List<String> providersGenericList = Lists.newArrayList();

		// Add an empty first entry to both the labels and the values.
		providersList.add("");
		providersGenericList.add("");

		Iterable<String> providers = Splitter.on('|')
				.split(preferenceStore.getString("RUNTIME_DIGEST_PROVIDERS"));
		for (String digestsProvider : providers) {
			// Each entry has the form "label=value"
			Iterator<String> providerCodeLabel = Splitter.on('=').split(digestsProvider).iterator();

			// The text before the first '=' goes to the first list and the text after it to the
			// second, so both lists keep the same length and matching indexes.
			providersList.add(providerCodeLabel.next());
			providersGenericList.add(providerCodeLabel.next());
		}

		return ImmutablePair.of(providersList, providersGenericList);
	}
}
