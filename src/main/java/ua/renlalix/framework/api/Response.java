package ua.renlalix.framework.api;

/**
 * Marks the result a message decodes from the server's answer.
 */
public interface Response {

}
