package application.runtime;

import java.util.ArrayList;
import java.util.List;

/** A deployer's service component, for the test: it records what the loader does with it. */
public class RecordingComponent implements ServiceComponent {

	public static final List<String> EVENTS = new ArrayList<>();

	private String name;
	private boolean autoStart = true;

	public void setName(String name) {
		this.name = name;
	}

	public void start() {
		EVENTS.add("start " + name);
	}

	public void stop() {
		EVENTS.add("stop " + name);
	}

	public void refresh() {
		EVENTS.add("refresh " + name);
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public boolean isAutoStart() {
		return autoStart;
	}
}
