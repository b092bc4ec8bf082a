/*
 * Runs main in a child JVM and checks what it prints, since a shutdown hook only runs when its JVM
 * exits.
 */
package com.obrerix.zxub.utils2.hook;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** A HookAble's doHook runs when its JVM exits. */
public class HookAbleTest {

	public static void main(String[] args) {
		// Nothing keeps or calls this object, so the output the test expects shows that
		// constructing a HookAble is enough to register its hook.
		new HookAble() {
			@Override
			public void doHook() {
				System.out.print("hooked");
			}
		};
		System.out.print("exiting ");
	}

	@Test
	public void doHookRunsAtJvmExit() throws Exception {
		Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-cp", System.getProperty("java.class.path"), HookAbleTest.class.getName()).start();
		String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, child.waitFor());
		// "exiting " comes first, so doHook ran after main had returned.
		assertEquals("exiting hooked", out);
	}
}
