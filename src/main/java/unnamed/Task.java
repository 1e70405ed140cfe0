package unnamed;

/**
 * One outgoing line of the chat protocol, "VERB payload", held in the MessageQueue until the
 * session's sender thread writes it. A null verb tells the sender to close the connection.
 */
public final class Task {

    public final String verb;
    public final String payload;

    public Task(String verb, String payload) {
        this.verb = verb;
        this.payload = payload;
    }
}
