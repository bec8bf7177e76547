package G5.BusinessLogic;

/**
 * Types of nodes acting on G5 network
 */
public enum NodeType {
    /**
     * The kinds of node on the network: Android devices and the backend.
     */
    ANDROID,
    BACKEND
}
