package core;

/** Messages the app writes to its logs. */
public final class ApiErrors {
    /**
     * This is a fixed text that carries no detail of the failure.
     */
    public static final String GENERIC_ERROR = "Something went wrong";

    private ApiErrors() {
    }
}
