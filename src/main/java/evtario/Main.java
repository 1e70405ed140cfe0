/*
 * MIDlet entry point that, on its first start, records itself in currentMidlet, shows a new
 * ChatCanvas, then has it load profile, avatar look, buddy list and block list before
 * startLoading. openTextBox replaces the screen with an EditBox prefilled from the canvas UI
 * state.
 */
package evtario;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatCanvas;

public class Main extends MIDlet {
	public Display theDisplay;
	public static Main currentMidlet;
	public boolean started = false;
	static private ChatCanvas appScreen;
	
	public Main() {}
	
	public void startApp(){
		// startApp can be called again after pauseApp; the flag keeps the setup from running
		// twice.
		if(started){
			return;
		}
		started = true;
		currentMidlet = this;
		theDisplay = Display.getDisplay(this);
		appScreen = new ChatCanvas(this);
		theDisplay.setCurrent(appScreen);
		ChatCanvas.loadProfile();
                ChatCanvas.loadAvatarLook();
		appScreen.loadBuddyList();
		appScreen.loadBlockList();
		appScreen.startLoading();
	}
	
	public void openTextBox(int constraints){
		theDisplay=Display.getDisplay(currentMidlet);
		theDisplay.setCurrent(new EditBox(this, "Description", Main.getAppScreen().getUiState().active, 150, constraints));
	}

	public void pauseApp(){}

	public void destroyApp(boolean cond){notifyDestroyed();}

	static public ChatCanvas getAppScreen(){
		return appScreen;
	}
}
