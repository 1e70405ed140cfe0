package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import evtario.Main;
import evtario.EditBox;

/**
 * Ok and Cancel of the text box that Main.openTextBox opens: Ok stores the text into the field
 * being edited, Cancel keeps the old value; both return to the canvas.
 */
public final class CommandHandler implements CommandListener {

    private final EditBox box;
    private final Main main;

    public CommandHandler(EditBox box, Main main) {
        this.box = box;
        this.main = main;
    }

    public void commandAction(Command command, Displayable displayable) {
        ChatCanvas canvas = Main.getAppScreen();
        main.theDisplay.setCurrent(canvas);
        if (command == box.okCommand) {
            canvas.getUiState().active = box.getString();
            canvas.textEntered();
        }
    }
}
