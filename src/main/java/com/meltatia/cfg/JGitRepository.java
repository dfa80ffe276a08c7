/*
 * Writes files into the working tree of a JGit repository and commits them. The space name and app
 * id that choose the target folders are read from the given ApplicationConfig. Each method wraps
 * the repository in a Git handle and creates the target file along with its parent folders. It
 * then stages the file and commits it with a message made of a random UUID, a colon and the file
 * name.
 */
package com.meltatia.cfg;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JGitRepository implements GitRepository {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final Repository repository;
	private final ApplicationConfig cfg;

	public JGitRepository(Repository repository, ApplicationConfig cfg) {
		this.repository = Objects.requireNonNull(repository);
		this.cfg = Objects.requireNonNull(cfg);
	}
	@Override
	public void readme() throws Exception {
		try (Git git = new Git(repository)) {
			// The working tree is the parent of the repository's metadata directory.
			File touch = new File(repository.getDirectory().getParent(), "readme");
			FileUtils.touch(touch);

			git.add().addFilepattern(touch.getName()).call();
			git.commit().setMessage(UUID.randomUUID().toString() + ":" + touch.getName()).call();
		}
	}
	@Override
	public void spaceProps(String name, Properties props) throws Exception {
		try (Git git = new Git(repository)) {
			String spaceName = cfg.getString(CloudOptions.CLOUD_APP_SPACE_NAME);
			// Props go to <worktree>/<space name>/<name>, and touch creates any missing parent
			// folders. The space name also serves as the comment header that store writes.
			File space = new File(repository.getDirectory().getParent(), spaceName);
			File touch = new File(space, name);
			FileUtils.touch(touch);

			try (FileOutputStream out = new FileOutputStream(touch)) {
				props.store(out, spaceName);
				logger.info("stored space props: {} into: {}", props, touch);
			}

			// The pattern "." stages every change under the working tree, not just this file.
			git.add().addFilepattern(".").call();
			git.commit().setMessage(UUID.randomUUID().toString() + ":" + touch.getName()).call();
		}
	}
	@Override
	public void appProps(String name, Properties props) throws Exception {
		try (Git git = new Git(repository)) {
			String spaceName = cfg.getString(CloudOptions.CLOUD_APP_SPACE_NAME);
			String appId = cfg.getString(CloudOptions.CLOUD_APP_ID);
			File space = new File(repository.getDirectory().getParent(), spaceName);
			// App files nest one level deeper, in a folder named by the app id inside the space
			// folder.
			File app = new File(space, appId);
			File touch = new File(app, name);
			FileUtils.touch(touch);

			try (FileOutputStream out = new FileOutputStream(touch)) {
				props.store(out, spaceName);
				logger.info("stored app props: {} into: {}", props, touch);
			}

			git.add().addFilepattern(".").call();
			git.commit().setMessage(UUID.randomUUID().toString() + ":" + touch.getName()).call();
		}
	}
}
