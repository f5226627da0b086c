// Stand-in for Dashpanels: a category of pages in the in-game panel wiki.
package moth.boxxed.panels.api.wiki;

public record WikiCategory(String id) {
}
