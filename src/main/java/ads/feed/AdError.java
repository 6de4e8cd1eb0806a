/*
 * Holds the numeric code and text message that describe why an ad load failed.
 */
package ads.feed;

public class AdError {
	private int code;
	private String message;
	
	public AdError(int code, String msg) {
		this.code = code;
		this.message = msg;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
}
