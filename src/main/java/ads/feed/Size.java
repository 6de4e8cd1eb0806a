/*
 * Built from a width and height, and passed with each ad from AdLoader to AdView.
 */
package ads.feed;

public class Size {

	public Size(int width, int height) {
	}
}
