package iaik.smime.ess.utils;

import iaik.smime.ess.ESSException;

/**
 * Exception for a refused or failed signed receipt; getReason holds one of the constants below.
 * Constructors that take no reason leave it at 0, which reads as NO_RECEIPT_REQUEST.
 */
public class SignedReceiptException extends ESSException
{
	/**
	 * The reason for the exception, as an int value representing one of the reason constant values.
	 */
	protected int reason;

	/**
	 * Reason codes indicating reasons for an error parsing a required attribute.
	 */
	public static final int ATTRIBUTE_PARSING_ERROR = 5;
	/**
	 * Reason codes indicating there are ReceiptRequest attributes in the signedData, but not identical to each other.
	 */
	public static final int RECEIPT_REQUEST_ATTRIBUTES_MISMATCH = 4;
	/**
	 * Reason codes indicating attempt to create a receipt when not a firstTier receiptRecipient
	 */
	public static final int NOT_A_FIRST_TIER_RECIPIENT = 3;
	/**
	 * Reason codes indicating attempt to create a receipt when MLReceiptPolicy value has been NONE
	 */
	public static final int ML_RECEIPT_POLICY_VALUE_NONE = 2;
	/**
	 * Reason codes indicating attempt to create a receipt when not included in receiptsFrom list
	 */
	public static final int NOT_IN_RECEIPTS_FROM_LIST = 1;
	/**
	 * Reason codes indicating attempt to create a receipt without a ReceiptRequest
	 */
	public static final int NO_RECEIPT_REQUEST = 0;
	
	/**
	 * Returns a detailed description of the given SignedReceiptException reason code.
	 *
	 * @param r	the reason code.
	 */
	public static String getReasonMsg(int r) {
		// Unknown codes yield an empty string rather than an error.
		String msg = "";
		switch (r) {
			case NO_RECEIPT_REQUEST:
				msg = "No signed receipt requested by the sender.";
				break;
			case NOT_IN_RECEIPTS_FROM_LIST:
				msg = "No signed receipt requested from this recipient (not in receiptsFrom list).";
				break;
			case ML_RECEIPT_POLICY_VALUE_NONE:
				msg = "Mail list receipt policy directs to not send a receipt (MLReceiptPolicy value of none).";
				break;
			case NOT_A_FIRST_TIER_RECIPIENT:
				msg = "Receipts only requested from first tier recipients.";
				break;
			case RECEIPT_REQUEST_ATTRIBUTES_MISMATCH:
				msg = "There are ReceiptRequest attributes in the SignedData layer that are not identical.";
				break;
			case ATTRIBUTE_PARSING_ERROR:
				msg = "Error parsing required attribute.";
				break;				
		}
		return msg;
	}
	
	/**
	 * Returns the reason code for this SignedReceiptException object.
	 * @return the reason field of this exception
	 */
	public int getReason()
	{
		return reason;
	}

	/**
	 * Constructer that allows the detailed error description to be
	 * set at construction time of this exception object.
	 *
	 */
	public SignedReceiptException(String message) 
	{
		super(message);
	}
	
	/**
	 * Constructer that allows the reason code to be set
	 * at construction time of this exception object.
	 *
	 */
	public SignedReceiptException(int reason, String message) 
	{
		super(message);
		this.reason = reason;
	}
	
	/**
	 * Constructer that allows the reason code to be set
	 * at construction time of this exception object.
	 */
	public SignedReceiptException(int reason) 
	{
		// The message text is derived from the reason code.
		super(getReasonMsg(reason));
		this.reason = reason;
	}
	
	/**
	 * Constructer of this exception object.
	 * No reason code or detailed description of the error is set.
	 */
	public SignedReceiptException() 
	{
		super();
	}
	
		
}
