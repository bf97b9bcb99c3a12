/*
 * Holds custom permission name strings as compile-time constants, grouped under a nested
 * permission class, so code can refer to them by field instead of repeating the literal names.
 */
package com.belridor.TalkAid;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.belridor.TalkAid.permission.C2D_MESSAGE";
		public static final String PUSH_PROVIDER="com.belridor.TalkAid.permission.PUSH_PROVIDER";
		public static final String PUSH_WRITE_PROVIDER="com.belridor.TalkAid.permission.PUSH_WRITE_PROVIDER";
		/**
		 * Unlike its siblings, this name sits under the push.permission prefix rather than
		 * permission.
		 */
		public static final String MESSAGE="com.belridor.TalkAid.push.permission.MESSAGE";
		public static final String PROCESS_PUSH_MSG="com.belridor.TalkAid.permission.PROCESS_PUSH_MSG";
		public static final String MIPUSH_RECEIVE="com.belridor.TalkAid.permission.MIPUSH_RECEIVE";
	}
}
