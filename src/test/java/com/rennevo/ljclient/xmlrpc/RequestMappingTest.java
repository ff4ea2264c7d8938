/*
 * Checks through ReflectionsManager that a request class maps to its XML-RPC method name, and that
 * a class without that mapping gives null. It also checks that the auth_method field follows the
 * credentials passed to setAuthData.
 */
package com.rennevo.ljclient.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennevo.ljclient.xmlrpc.annotations.ReflectionsManager;
import com.rennevo.ljclient.xmlrpc.messages.LJGetEventsReq;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/** How a request object names its XML-RPC method and parameters, and which auth it asks for. */
public class RequestMappingTest {

	@Test
	public void requestNamesMethodAndChallengeAuth() throws Exception {
		LJGetEventsReq req = new LJGetEventsReq();
		// There is no password here, only the two other values.
		req.setAuthData("alice", null, "c0ffee", "abc");
		assertEquals("LJ.XMLRPC.getevents", ReflectionsManager.getLjMethodName(LJGetEventsReq.class));
		// A class with no method mapping yields null instead of a name.
		assertNull(ReflectionsManager.getLjMethodName(String.class));
		assertTrue(ReflectionsManager.isSerializableObject(req));

		Map<String, Field> fields = ReflectionsManager.getAnnotatedFields(LJGetEventsReq.class);
		Field method = fields.get("auth_method");
		// The field need not be public, so access must be opened before it can be read by
		// reflection.
		method.setAccessible(true);
		assertEquals("challenge", method.get(req));
		// Given a password and no other values, the same field switches to clear.
		req.setAuthData("alice", "secret", null, null);
		assertEquals("clear", method.get(req));
	}
}
