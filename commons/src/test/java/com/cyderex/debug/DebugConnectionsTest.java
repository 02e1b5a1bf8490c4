/*
 * Opens a real loopback socket pair, wraps its two ends as client and server debug connections,
 * and exchanges protocol messages in both directions. The first test checks that breakpoint,
 * thread and variable messages arrive with their enum values, nested variables and model URIs
 * intact. It also checks that closing one end makes receive on the other return null. The second
 * test writes a raw serialized object that is not a protocol type and expects the client's receive
 * to refuse it.
 */
package com.cyderex.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.cyderex.debug.profile.ThreadChangeReason;
import com.cyderex.debug.protocol.AddBreakpointMessage;
import com.cyderex.debug.protocol.BornVariablePart;
import com.cyderex.debug.protocol.BreakLocationPart;
import com.cyderex.debug.protocol.BreakpointPart;
import com.cyderex.debug.protocol.ChangedThreadMessage;
import com.cyderex.debug.protocol.FramePart;
import com.cyderex.debug.protocol.LocationPart;
import com.cyderex.debug.protocol.VariablePart;
import com.cyderex.debug.protocol.VariablesDeltaMessage;
import com.cyderex.rtx.debug.LocationStep;
import com.cyderex.rtx.debug.LocationType;
import com.cyderex.rtx.debug.StepGroup;
import com.cyderex.rtx.debug.VariableType;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The debug socket between the IDE (client end, as WebDebugTarget opens it) and the application. */
public class DebugConnectionsTest {

	@Test
	public void messagesTravelBothWays() throws Exception {
		// Port 0 binds a free port; the client connects before accept is called, which works
		// because the listener queues the pending connection.
		try (ServerSocket listener = new ServerSocket(0)) {
			IDebugConnection client = DebugConnections.newClientConnection(new Socket("localhost", listener.getLocalPort()));
			IDebugConnection server = DebugConnections.newServerConnection(listener.accept());

			// The breakpoint location carries a step group, and after the round trip the same enum
			// constant comes back.
			client.send(new AddBreakpointMessage(new BreakpointPart("b1", new BreakLocationPart(LocationType.PAGE, "page1", StepGroup.PAGE_EXECUTE))));
			AddBreakpointMessage add = (AddBreakpointMessage) server.receive();
			assertEquals("b1", add.getBreakpoint().getId());
			assertSame(StepGroup.PAGE_EXECUTE, add.getBreakpoint().getLocation().getGroup());

			List<FramePart> stack = List.of(new FramePart("f1", null, "Home", new LocationPart(LocationType.PAGE, LocationStep.PAGE_COMPUTE, "page1")));
			// The frame's location names a step, not a group; the client derives the group from
			// that step further down.
			server.send(new ChangedThreadMessage("t1", ThreadChangeReason.BREAKPOINT_HIT, "b1", new java.util.ArrayList<FramePart>(stack)));
			VariablePart child = new VariablePart("c", "city", VariableType.DEFAULT, "Milan", "Milan", true, false, ModelURI.valueOf("id:att1"));
			// A born variable with one child, where the child carries a model URI parsed from
			// "id:att1" that is checked after the round trip.
			server.send(new VariablesDeltaMessage("t1", "f1", null, null, null, new java.util.ArrayList<VariablePart>(List.of(new BornVariablePart("v",
					"address", VariableType.OBJECT, "{…}", null, false, true, null, new java.util.ArrayList<VariablePart>(List.of(child)))))));

			ChangedThreadMessage changed = (ChangedThreadMessage) client.receive();
			LocationPart location = changed.getStack().get(0).getLocation();
			// as WebThread.setStackFrames resolves the group of the frame's step
			assertSame(StepGroup.PAGE_EXECUTE, location.getType().getStepGroup(location.getStep()));
			VariablesDeltaMessage delta = (VariablesDeltaMessage) client.receive();
			BornVariablePart born = (BornVariablePart) delta.getBornVariables().get(0);
			// The URI arrives with its scheme and identifier split at the colon.
			assertEquals("id", born.getBornVariables().get(0).getModel().getScheme());
			assertEquals("att1", born.getBornVariables().get(0).getModel().getIdentifier());

			// Closing the server end makes the next receive on the client return null instead of
			// throwing.
			server.close();
			assertNull(client.receive());
			client.close();
		}
	}

	@Test
	public void objectsOutsideTheProtocolAreRefused() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			IDebugConnection client = DebugConnections.newClientConnection(new Socket("localhost", listener.getLocalPort()));
			try (Socket server = listener.accept()) {
				ObjectOutputStream out = new ObjectOutputStream(server.getOutputStream());
				// A singleton list holding a File is written with plain Java serialization,
				// bypassing the connection's send.
				out.writeObject(Collections.singletonList(new File("x")));
				out.flush();
				// receive must throw InvalidClassException; reaching fail means the File was
				// deserialized.
				client.receive();
				fail("a java.io.File must not be read");
			} catch (InvalidClassException expected) {
				// refused by the filter
			} finally {
				client.close();
			}
		}
	}
}
