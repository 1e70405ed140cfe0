package unnamed;

/**
 * What the canvas hands to and takes back from the text box: active is the text being edited
 * (it prefills the box and Ok stores into it), text is the chat line that opcode 30 sends.
 */
public final class UiState {

    public String active = "";
    public String text = "";
}
