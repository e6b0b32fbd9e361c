package com.soltarix.android.dialog;

/**
 * The result of a dialog interaction, handed to {@link DialogManager.ResultListener}.
 *
 */
public final class DialogResult {

	/**
	 * Result codes. A submission, a positive button, OK and confirm are one answer: "yes".
	 */
	public static final class ResultCode {
		public static final int NEUTRAL = 0;
		public static final int POSITIVE = 1;
		/**
		 * All four share the value 1, so a check against CONFIRM also matches SUBMIT, OK and
		 * POSITIVE.
		 */
		public static final int SUBMIT = POSITIVE;
		public static final int OK = POSITIVE;
		public static final int CONFIRM = POSITIVE;
		public static final int NEGATIVE = 2;
		public static final int CANCEL = 3;
	}

	/**
	 * Unset fields stay 0, which for code reads as NEUTRAL.
	 */
	public int dialogId, code, referenceIndex, extra;
	public String text;

	public final int getCode() {
		return code;
	}
}
