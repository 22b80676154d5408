// Stand-in for Jenkins, which loads this plug-in and is not on Maven Central: only what the plug-in calls.
package hudson.remoting;

/** The link to an agent; null stands for this machine. */
public interface VirtualChannel {
}
