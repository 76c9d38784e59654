/*
 * Listener contract whose single onSelect method receives a SelectDirectoryEvent.
 */
package fr.ralvitia.signature.gui.browser.event;

import java.util.EventListener;

public interface SelectDirectoryListener extends EventListener {

	public void onSelect(SelectDirectoryEvent event);
}
