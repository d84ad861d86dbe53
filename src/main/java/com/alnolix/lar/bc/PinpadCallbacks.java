package com.alnolix.lar.bc;

/**
 * Notifications from the pinpad to its caller: messages to show and menus to choose from.
 */
public interface PinpadCallbacks {

	/**
	 * The caller's answer to a menu.
	 */
	interface MenuResult {
		/**
		 * @param ret PP_OK when an entry was chosen, else the result code (PP_CANCEL, PP_TIMEOUT...)
		 * @param sel the index of the chosen label
		 */
		void setResult(int ret, int sel);
	}

	/**
	 * @param id the message id (PP_OK for a caller's text) 
	 * @param msg the text, or null for the message of that id
	 */
	void onShowMessage(int id, String msg);

	/**
	 * @param id the menu id
	 * @param title the title, or null
	 * @param labels the entries
	 * @param result where the choice goes
	 */
	void onShowMenu(int id, String title, String[] labels, MenuResult result);
}
