package cz.dortedex.cofile.adapters;

/**
 * One computer found by the subnet scan: its host name and IP address.
 */
public class ComputerScannerData {

	private String name;
	private String ip;


	public ComputerScannerData(String name, String ip) {
		this.name = name;
		this.ip = ip;
	}


	public String getName() {
		return name;
	}


	public String getIp() {
		return ip;
	}

}
