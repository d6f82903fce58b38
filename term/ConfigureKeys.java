// Runs the connector on this terminal: ConfigureKeys host port user key.pub...
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.mobile.agent.term.PublicKeyConfiguringConnector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigureKeys {
	/**
	 * LinkedHashMap keeps the keys in argument order.
	 */
	public static void main(String[] args) throws Exception {
		Map<SshPublicKey, String> keys = new LinkedHashMap<>();
		for (int i = 3; i < args.length; i++) {
			// A key file such as "ssh-ed25519 AAAA... me@host" splits into algorithm, base64 blob
			// and comment.
			String[] line = Files.readString(Path.of(args[i])).trim().split("\\s+", 3);
			// A line without a comment uses the file's path as the comment.
			keys.put(new SshPublicKey(line[0], line[1]), line.length > 2 ? line[2] : args[i]);
		}
		new PublicKeyConfiguringConnector(null, args[0], Integer.parseInt(args[1]), args[2], keys).connect(System.in, System.out);
	}
}
