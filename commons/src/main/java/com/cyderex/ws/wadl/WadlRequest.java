/*
 * Marks the request side of a WADL method; it adds no state.
 */
package com.cyderex.ws.wadl;

public class WadlRequest extends WadlMessage {
}
