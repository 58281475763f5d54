/*
 * Stand-in for the host platform's request context: the task only receives it.
 */
package kd.bos.context;

public class RequestContext {
}
