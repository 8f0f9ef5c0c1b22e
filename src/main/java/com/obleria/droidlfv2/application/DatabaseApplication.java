package com.obleria.droidlfv2.application;

import com.obleria.droidlfv2.persistence.DatabaseManager;

/**
 * Holds the application's database manager for the widgets that query it. The application
 * registers it once at start-up.
 */
public class DatabaseApplication {

	private static DatabaseManager databaseManager;

	public static void register(DatabaseManager manager) {
		databaseManager = manager;
	}

	/**
	 * The manager given to register, or null before that.
	 */
	public static DatabaseManager getDatbaseManager() {
		return databaseManager;
	}
}
