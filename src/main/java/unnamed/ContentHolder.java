/*
 * Abstract widget base that keeps an HtmlLayout as its public content.
 */
package unnamed;

public abstract class ContentHolder extends Widget {

	public HtmlLayout content;
	
	public ContentHolder (HtmlLayout content) {
		this.content = content;
	}
}
