package zendesk.core;

/**
 * Stand-in for Zendesk's user identity type (see {@link Zendesk}).
 */
public interface Identity {
}
