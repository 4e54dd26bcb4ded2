package pl.belnozo.mobience.sdk.communication;

import org.json.JSONObject;

/**
 * Creates the user on the SDK's server (POST user).
 */
public class CreateUserTask extends ClientManagerTask {

    public CreateUserTask(JSONObject userNode) {
        // The node is posted as given; the caller fills the user fields.
        super("user", userNode);
    }
}
