/*
 * Static state read across the SDK. isLogin and getLoginUser see only the current user, while
 * getLoginUserOrCache is the only way to reach the last user after a sign-out.
 */
package com.calrolin.android.user;

/**
 * The signed-in user. Sign-in itself is the game's service: the game hands the user over after
 * it, and null after a sign-out. The last user stays cached after a sign-out.
 */
public class UserCore {
	/** 0 registered, 1 and 2 the game's own account types. */
	public static int accountType = 0;
	private static User loginUser;
	private static User cachedUser;

	public static void setLoginUser(User user) {
		loginUser = user;
		// The null check keeps a sign-out from wiping the cached user.
		if (user != null) {
			cachedUser = user;
		}
	}

	public static boolean isLogin() {
		return loginUser != null;
	}

	public static User getLoginUser() {
		return loginUser;
	}

	public static User getLoginUserOrCache() {
		return loginUser != null ? loginUser : cachedUser;
	}
}
