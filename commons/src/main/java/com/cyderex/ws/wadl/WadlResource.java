package com.cyderex.ws.wadl;

import com.cyderex.ws.WebService;

/** A WADL resource; its name is its full path below the base. */
public class WadlResource extends WebService {

	private final String base;
	private final String path;

	public WadlResource(String base, String path) {
		super(path, path);
		this.base = base;
		this.path = path;
	}

	public String getBase() {
		return base;
	}

	public String getPath() {
		return path;
	}
}
