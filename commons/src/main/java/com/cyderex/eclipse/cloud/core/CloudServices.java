package com.cyderex.eclipse.cloud.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.cyderex.cloud.model.ICloudService;

/** The cloud accounts the user has registered, in the order they were added. */
public final class CloudServices {

	private final List<ICloudService> services = new CopyOnWriteArrayList<ICloudService>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

	CloudServices() {
	}

	/** A snapshot of the services. */
	public List<ICloudService> getCloudServiceList() {
		return Collections.unmodifiableList(new ArrayList<ICloudService>(services));
	}

	/** The service with the id, or null. */
	public ICloudService getCloudService(String id) {
		for (ICloudService service : services) {
			if (service.getId().equals(id)) {
				return service;
			}
		}
		return null;
	}

	/** Runs the listener (on the caller's thread) whenever a service is added or removed. */
	public void addChangeListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(Runnable listener) {
		listeners.remove(listener);
	}

	void add(ICloudService service) {
		services.add(service);
		fireChanged();
	}

	boolean remove(ICloudService service) {
		boolean removed = services.removeIf(s -> s.getId().equals(service.getId()));
		if (removed) {
			fireChanged();
		}
		return removed;
	}

	void load(List<ICloudService> loaded) {
		services.clear();
		services.addAll(loaded);
	}

	private void fireChanged() {
		for (Runnable listener : listeners) {
			listener.run();
		}
	}
}
