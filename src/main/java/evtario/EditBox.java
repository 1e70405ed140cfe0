/*
 * Text-entry screen with Ok and Cancel commands whose events go to a CommandHandler built from
 * this box and the given Main. The static getOwner returns that Main from any EditBox reference.
 */
package evtario;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import unnamed.CommandHandler;

public final class EditBox extends TextBox {
	public Command okCommand, cancelCommand;
	private final Main owner;

	public EditBox(Main main, String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
		owner = main;
		okCommand = new Command("Ok", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(new CommandHandler(this, main));
	}

	public static Main getOwner(EditBox textBox) {
		return textBox.owner;
	}

}
