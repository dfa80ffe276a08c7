/*
 * Declares operations that write files into a git repository and commit them.
 */
package com.meltatia.cfg;

import java.util.Properties;

public interface GitRepository {
	void readme() throws Exception;
	void spaceProps(String filename, Properties props) throws Exception;
	void appProps(String filename, Properties props) throws Exception;
}
