/*
 * Keeps the Redis JNDI names, read from the redis_jndi key of a properties file, in step with the
 * registered RedisMessageProxy objects. init picks the source: a classpath resource read once, a
 * file path given through setFileName, or redis_jndi.properties in the directory above this
 * class's code location. For file sources, start schedules a timer that polls the file's
 * modification time and pushes added or removed names to each proxy, and stop cancels it. The name
 * array and proxy list are shared under the instance lock. setFileName must come before init, and
 * init before start or addRedisMessageProxy.
 */
package com.ls.athena.message.redis.utils;

import com.ls.athena.message.redis.RedisMessageProxy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class JndiHelper {
	private static final String DEFAULT_FILENME = "redis_jndi.properties";
	private static final String keyName = "redis_jndi";
	
	private Timer timer;
	/**
	 * Polling period in seconds; start multiplies it by 1000 for the timer.
	 */
	private int interval = 60;

	private File file = null;
	private String[] jndies = null;
	private ArrayList<RedisMessageProxy> messageProxies = null;
	/**
	 * Starts at 0, which is also what File.lastModified gives for a missing file, so a file absent
	 * at the first tick causes no change.
	 */
	private long lastModified = 0;
	/**
	 * When true, the names were read once from the classpath and start and stop return at once.
	 */
	private boolean fileInJar = false;

	private String fileName = null;

	private JndiHelper() {
	}

	public void init() {
		messageProxies = new ArrayList<RedisMessageProxy>();
		// 存在配置文件且在jar中，读取配置并再不实时读取修改
		if (fileName != null) {
			URL url = getClass().getClassLoader().getResource(fileName);
			if (url != null) {
				MessageQueueLog.instance.log("messageQueue jndi will contained in file:" + fileName);
				fileInJar = true;
				try {
					Properties p = new Properties();
					try (InputStream in = url.openStream()) {
						p.load(in);
					}
					String configJndies = p.getProperty(keyName);
					MessageQueueLog.instance.log("from file read jndi string is " + configJndies);
					if (configJndies != null) {
						jndies = configJndies.split(",");
					}
				} catch (Exception e) {
					System.out.println("read messageQueue config in jarPath " + fileName + " occur error!");
				}
				// file stays null here, so the classpath resource is never polled.
				return;
			} else {
				// 不在classpath中，按文件路径读取
				fileInJar = false;
				file = new File(fileName);
				MessageQueueLog.instance.log("messageQueue jndi will contained in file:" + fileName);
			}
		} else {
			// 文件名没有，默认存在于jar路径下
			fileInJar = false;
			URL url = JndiHelper.class.getProtectionDomain().getCodeSource().getLocation();
			String path = url.toString();
			// 去掉URL协议前缀
			if (path.startsWith("zip"))
				path = path.substring(4);
			else if (path.startsWith("file"))
				path = path.substring(6);
			else if (path.startsWith("jar"))
				path = path.substring(10);
			try {
				path = URLDecoder.decode(path, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Cuts the last character and then everything from the last slash, keeping the parent
			// of the code location: "/app/lib/x.jar" gives "/app/lib", and "/app/classes/" gives
			// "/app".
			path = path.substring(0, path.length() - 1);
			int index = path.lastIndexOf("/");
			path = path.substring(0, index);
			String filePath = path + "/" + DEFAULT_FILENME;
			if (!filePath.startsWith("/"))
				filePath = "/" + filePath;
			file = new File(filePath);
			MessageQueueLog.instance.log("messageQueue jndi will contained in file:" + filePath);
			System.out.println("messageQueue jndi will contained in file:" + filePath);
		}
	}

	private volatile static JndiHelper instance = null;

	public static JndiHelper getInstance() {
		if (instance == null) {
			synchronized (JndiHelper.class) {
				if (instance == null)
					instance = new JndiHelper();
			}
		}
		return instance;
	}

	/**
	 * Null or empty names are ignored, so init falls back to the default location.
	 */
	void setFileName(String fileName) {
		if (fileName != null && !"".equals(fileName)) {
			this.fileName = fileName;
		}
	}

	/**
	 * A new proxy gets every currently known name at once, under the same lock the timer's update
	 * takes, so it sees either the old or the new list but not a mix.
	 */
	public void addRedisMessageProxy(RedisMessageProxy proxy) {
		synchronized (this) {
			messageProxies.add(proxy);
			if (jndies != null) {
				for (String jndi : jndies) {
					proxy.add(jndi);
				}
			}
		}
	}

	public void removeRedisMessageProxy(RedisMessageProxy proxy) {
		synchronized (this) {
			messageProxies.remove(proxy);
		}
	}

	/**
	 * Case-insensitive match, so names differing only in case count as unchanged.
	 */
	private boolean contain(String key, String[] list) {
		for (String str : list) {
			if (key.equalsIgnoreCase(str))
				return true;
		}
		return false;
	}

	// 在修改时间变化后再解析
	private String[] parseFile() {
		FileInputStream fis = null;
		InputStream in = null;
		try {
			fis = new FileInputStream(file);
			in = new BufferedInputStream(fis);
			Properties p = new Properties();
			p.load(in);
			String configJndies = p.getProperty(keyName);
			MessageQueueLog.instance.log("from file read jndi string is " + configJndies);
			if (configJndies != null) {
				return configJndies.split(",");
			}
		} catch (Exception e) {
			// A file that cannot be read keeps the current list and is read again on the next tick.
			lastModified = -1;
			return jndies;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					// nothing
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					// nothing
				}
			}
		}
		// A file without the key yields null, which updateRedisConnection treats as removing every
		// name.
		return null;
	}

	private void updateRedisConnection() {
		long lastModify = file.lastModified();
		if (lastModify != lastModified) {
			lastModified = lastModify;
			String[] newJndies = null;
			// A deleted file reports 0, so newJndies stays null and every current name is removed
			// from each proxy.
			if (lastModify > 0) {
				newJndies = parseFile();
			}
			synchronized (this) {
				if (jndies == null) {
					// 原没有，新加ip
					if (newJndies != null) {
						for (RedisMessageProxy proxy : messageProxies) {
							for (String jndi : newJndies) {
								proxy.add(jndi);
							}
						}
					}
				} else if (newJndies == null) {
					// 原来有，新减所有
					for (RedisMessageProxy proxy : messageProxies) {
						for (String jndi : jndies) {
							proxy.remove(jndi);
						}
					}
				} else {
					// 原来有，新又有做比较，一个个比较
					for (RedisMessageProxy proxy : messageProxies) {
						for (String jndi : jndies) {
							if (!contain(jndi, newJndies)) {
								proxy.remove(jndi);
							}
						}
						for (String jndi : newJndies) {
							if (!contain(jndi, jndies)) {
								proxy.add(jndi);
							}
						}
					}
				}
				// The list is swapped only after every proxy has been updated, still inside the
				// lock.
				jndies = newJndies;
			}
		}
	}

	private Timer getTimer() {
		if (timer == null)
			timer = new Timer();
		return timer;
	}

	private class TimerTick extends TimerTask {
		private boolean busy = false;

		@Override
		public void run() {
			// Skips a tick while the previous one is still running; the second check under the
			// lock stops two ticks both setting busy.
			if (busy) {
				return;
			}
			synchronized (this) {
				if (busy)
					return;
				busy = true;
			}
			try {
				updateRedisConnection();
			} finally {
				busy = false;
			}
		}
	}

	public void start() {
		if (fileInJar)
			return;
		if (timer == null) {
			synchronized (this) {
				if (timer == null) {
					MessageQueueLog.instance.log("start listening jndi changed!");
					timer = getTimer();
					timer.scheduleAtFixedRate(new TimerTick(), 0, interval * 1000);
				}
			}
		}
	}

	public void stop() {
		if (fileInJar)
			return;
		if (timer != null) {
			synchronized (this) {
				if (timer != null) {
					MessageQueueLog.instance.log("stop listening jndi changed!");
					// A cancelled Timer cannot be rescheduled, so clearing it lets a later start
					// create a new one.
					timer.cancel();
					timer = null;
				}
			}
		}
	}
}
