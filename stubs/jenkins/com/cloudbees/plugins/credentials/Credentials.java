// Stand-in for Jenkins' credentials plug-in, which is not on Maven Central: only what this plug-in calls.
package com.cloudbees.plugins.credentials;

/** Something stored in Jenkins that proves who a build is. */
public interface Credentials {
}
