/*
 * Gathers static helpers for locating the service's folders, for hex, integer and checksum
 * conversions of byte arrays, and for parsing addresses and numbers. The folder getters compute a
 * value on first use, cache it in a static field and all branch on the OS from getOSType.
 * getInstallFolder and getConfigFolder call each other on different OS branches (Linux install
 * uses config; other systems' config uses install), so they do not loop. currentFolder is filled
 * during class initialization, which is why osType is declared above it. The conversion and
 * parsing methods keep no state.
 */
package ru.galtatra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;

public class Utils
{
	/**
	 * Name of the environment variable that, when set, overrides the computed install folder.
	 */
	public final static String DC_SERVICE_INSTALL_DIR = "CSINSTALL";
	/**
	 * Folder names joined under the install folder as service/config and service/log; the service
	 * name is also matched on Windows to spot a service subfolder.
	 */
	public final static String DC_SERVICE_NAME_DIR = "service";
	public final static String DC_SERVICE_CONFIG_NAME_DIR = "config";
	public final static String DC_SERVICE_LOG_NAME_DIR = "log";

	public enum OSType {
		UNKNOWN,
		WINDOWS,
		ANDROID,
		LINUX,
		MAC_OS;
	};

	/**
	 * Charset used by HexToBin's fallback and by Xml's default writeDocument overloads.
	 */
	private static final Charset charset = Charset.forName("windows-1251");
	public static Charset defaultCharset()
	{
		return charset;
	}

	private static final String tempFolder;
	static
	{
		// Read once at class load; getTempFolder returns it unchanged.
		tempFolder = System.getProperty("java.io.tmpdir");
	};

	private static String userHomeFolder;

	private static String configFolder = null;
	private static String logFolder = null;
	private static OSType osType = OSType.UNKNOWN;
	/**
	 * Runs during class initialization; osType is declared above so it already holds UNKNOWN when
	 * getOSType runs here, whereas declared below it would still be null at this point.
	 */
	private static String currentFolder = getCurrentFolder();
	private static String installFolder = null;

	/**
	 * The CSINSTALL variable wins, otherwise the value depends on the OS. On MAC_OS or UNKNOWN no
	 * branch sets path, so the field stays null and the lookup repeats on each call.
	 */
	public static String getInstallFolder() {
		if (installFolder == null) {
			String path = System.getenv(Utils.DC_SERVICE_INSTALL_DIR);
			if (path == null) {
				switch (Utils.getOSType()) {
					case WINDOWS:
						try {
							Path tempPath = Paths.get(Utils.getCurrentFolder());
							// Example: current folder C:\app\x\service\bin has four name elements
							// and parent named service, so the install folder becomes C:\app\x.
							// The count check keeps the two getParent calls from running out on
							// short paths.
							if (tempPath.getNameCount() >= 4 &&
									Utils.DC_SERVICE_NAME_DIR.equalsIgnoreCase(tempPath.getParent().getFileName().toString())) {
								path = tempPath.getParent().getParent().toString();
							} else {
								path = Utils.getCurrentFolder();
							}
						} catch (Exception e) {
							path = Utils.getCurrentFolder();
						}
						break;
					case LINUX:
						// On Linux this resolves to the /etc/ config folder.
						path = Utils.getConfigFolder();
						break;
					case ANDROID:
						path = Utils.getCurrentFolder();
						break;
				}
			}
			installFolder = path;
		}

		return installFolder;
	}

	public static String getCurrentFolder()
	{
		if(currentFolder == null)
		{
			if(getOSType() == OSType.ANDROID)
			{
				// Prefers the Android context's cache folder when a context is available.
				if(AndroidContextProvider.getInstance().getContext() != null)
				{
					currentFolder = AndroidContextProvider.getInstance().getContext().getCacheDir().getAbsolutePath();
				}
				else
				{
					// Without a context, a frame from MainActivity.java on the main thread gives a
					// class name such as com.x.MainActivity; index is 6, so subSequence(0, 5) is
					// com.x and the folder becomes /data/data/com.x/cache. A later matching frame
					// overwrites an earlier one.
					for(Map.Entry<Thread, StackTraceElement[]> entry: Thread.getAllStackTraces().entrySet())
					{
						if ("main".equals(entry.getKey().getName()))
						{
							for (final StackTraceElement element : entry.getValue())
							{
								if ("MainActivity.java".equals(element.getFileName()))
								{
									try
									{
										int index = element.getClassName().indexOf("MainActivity");
										// index > 0 skips a class named MainActivity with no
										// package.
										if (index > 0)
											currentFolder = "/data/data/" + element.getClassName().subSequence(0, index - 1) + "/cache";
									} catch (Exception e) {
									}
								}
							}
						}
					}

					// Fixed fallback when no matching frame was found.
					if(currentFolder == null)
						currentFolder = "/data/data/service.connector.galtatra.ru.connectorservice/cache";
				}
			}
			else
			{
				// Off Android, the JVM's working directory.
				currentFolder = System.getProperty("user.dir");
			}

			return currentFolder;
		}

		return currentFolder;
	}

	public static String getUserHomeFolder()
	{
		if(userHomeFolder == null)
		{
			// On Android the current (cache) folder is used as home.
			if(getOSType() == OSType.ANDROID)
			{
				userHomeFolder = getCurrentFolder();
			}
			else
			{
				userHomeFolder = System.getProperty("user.home");
			}
		}

		return userHomeFolder;
	}

	public static String getTempFolder()
	{
		return tempFolder;
	}

	public static String getLogFolder()
	{
		// Any exception while building the path, such as a null install folder reaching Paths.get,
		// falls back to ".".
		if(logFolder == null){
			try {
				switch (Utils.getOSType()) {
					case LINUX:
						logFolder = Paths.get("/var/log", "dualconnector").toString();
						break;
					case ANDROID:
						logFolder = getCurrentFolder();
						break;
					default:
						// Windows and other systems: install folder, then service/log.
						logFolder = Paths.get(getInstallFolder(), Utils.DC_SERVICE_NAME_DIR, Utils.DC_SERVICE_LOG_NAME_DIR).toString();
						break;
				}
			}
			catch (Exception ex)
			{
				logFolder = ".";
			}
		}

		return logFolder;
	}

	public static String getConfigFolder()
	{
		// Android reads the files folder from the context, Linux uses /etc/ with a trailing
		// separator, other systems install folder plus service/config.
		if(configFolder == null)
		{
			switch (getOSType())
			{
				case ANDROID:
					configFolder = AndroidContextProvider.getInstance().getContext().getFilesDir().getAbsolutePath();
					break;
				case LINUX:
					configFolder = "/etc" + File.separator;
					break;
				default:
					configFolder = Paths.get(getInstallFolder(), Utils.DC_SERVICE_NAME_DIR, Utils.DC_SERVICE_CONFIG_NAME_DIR).toString();
					break;
			}
		}

		return configFolder;
	}

	/**
	 * Checks if XML string contains forbidden symbols
	 * @param string which need check
	 * @return true if xml correct
	 */
	public static boolean checkXMLText(String string)
	{
		boolean bin = false;
		// Rejects control characters below 0x20 other than tab, LF and CR, and U+FFFD, the
		// replacement character; an empty string passes.
		for(char c: string.toCharArray()) 
		{
			if ((c < 0x20) && (c != 0x9) && (c != 0xA) && (c != 0xD))
			{
				bin = true;
				break;
			}
			if(c == 0xFFFD)
			{
				bin = true;
				break;
			}
		}
		return bin == false;
	}

	/**
	 * Convert string in HEX to binary array 
	 * @param data (string with hexadecimal representation of binary data, 2 hexadecimal sumbols per byte, whitespaces are allowed)
	 * @return binary array, if data string has error it simply returns char array of input string
	 */

	public static byte[] HexToBin(String data) {
		// Whitespace is dropped before validation, so "0A 1f" becomes "0A1f" and yields {0x0A,
		// 0x1F}.
		String temp = data.replaceAll("\\s","");
		// On odd length or any non-hex character the original text, whitespace included, is
		// returned as windows-1251 bytes; an empty string also fails the pattern and yields an
		// empty array.
		if (temp.length()%2 != 0 || !temp.matches("^[0-9A-Fa-f]+$")) {
			// string can't be transkoded to HEX
			return data.getBytes(defaultCharset());
		}

		int length = temp.length()/2;
		byte[] buff = new byte[length];
		for (int i = 0; i<length; i++){
			// parseInt gives 0..255; the cast keeps the low 8 bits, so FF becomes -1.
			buff[i] = (byte) Integer.parseInt(temp.substring(i*2,i*2+2),16);
		}
		return buff;
	}

	/**
	 * Convert bytes (least significant first) to Integer 
	 * @param data - byte array
	 * @param offset - offset in array
	 * @param size - size of integer
	 * @return int value
	 */
	public static int binToInt(byte data[],int offset,int size) {
		int result = 0,x,y;
		// Walks from the last byte back to offset, shifting left each time, so the first byte ends
		// lowest: {0x34, 0x12} with size 2 gives 0x1234. Sizes above 4 push earlier bytes out of
		// the int.
		for(x=offset+size-1,y=size;y>0;y--,x--) {
			result<<=8;
			// Adding 256 turns a negative byte into its unsigned value.
			result|=data[x]<0?data[x]+256:data[x];
		}
		return result;
	}

	/**
	 * Convert byte array to hex string representation with separators and max line length
	 * @param data - input byte array
	 * @param separator - string to add between elements (can be empty or null)
	 * @param line_max - max length of string, if more then add '\n'
	 * @param prefix - string to insert at the beginning every new string
	 * @return String in hex
	 */
	public static String binToHex(byte[] data,String separator, int line_max, String prefix) {
		StringBuilder buf = new StringBuilder();
		// len counts characters on the current line, prefix excluded; it resets at each break, so
		// no separator starts a line.
		int len = 0;
		int halfbyte;

		if(prefix != null) buf.append(prefix);

		for(int n = 0;n<data.length;n++) {
			if(separator != null && len>0) {
				buf.append(separator);
				len+=separator.length();
			}
			// Each byte becomes two uppercase hex digits, high nibble first.
			halfbyte = (data[n] >>> 4) & 0x0F;
			buf.append((char) (halfbyte<=9?halfbyte+'0':halfbyte-10+'A'));
			halfbyte = data[n] & 0x0F;
			buf.append((char) (halfbyte<=9?halfbyte+'0':halfbyte-10+'A'));
			len+=2;

			// Breaks once the line reaches line_max, but not after the last byte. Example: three
			// bytes, separator " ", line_max 5: "0A FF" reaches 5, so the output is 0A FF,
			// newline, 01.
			if(line_max>0 && len>=line_max && n+1<data.length) {
				buf.append('\n');
				if(prefix != null) buf.append(prefix);
				len = 0;
			}
		}
		return buf.toString();
	}

	@Deprecated
	public static void crc16(byte data[],int offset,int size,int result_offset) {
		// s is the shift register, starting at zero; only its low 16 bits are written out.
		int s=0;
		for(;size>0;offset++,size--) {
			int b = data[offset];
			for(int i = 0; i<8; i++) {
				boolean x4 = false,x15=false,x16=false;
				// x16 is the XOR of the next input bit (bit 7 of b, most significant first) and
				// register bit 15; x15 and x4 XOR x16 with register bits 14 and 1, and after the
				// shift they set bits 0, 15 and 2.
				x16 = !((b & 128)!=0 && (s & 32768)!=0 || (b & 128)==0 && (s & 32768)==0);
				x15 = !(x16 && (s & 16384)!=0 || !x16 && (s & 16384)==0);
				x4  = !(x16 && (s & 2)!=0 || !x16 && (s & 2)==0);

				s<<=1;
				b<<=1;
				if(x16) s|=1;
				if(x4) s|=4; else s&=0xFFFB;
				if(x15) s|=32768; else s&=0x7FFF;
			}
		}
		// Stored high byte first at result_offset, low byte at result_offset + 1, so two bytes
		// must fit there.
		data[result_offset+1] = (byte) (s & 255);
		data[result_offset] = (byte) ((s >> 8) & 255);
	}

	/** Checks whether a string is null or empty
	* @return true if string is null or empty
	*/
	public static boolean isNullOrEmpty(String string)
	{
		return ((string == null) || (string.isEmpty()));
	}

	/** Converts byte array to readable hex string
	* @param data array of bytes
	* @return string with hex values
	*/
	public static String byteToHexString(byte[] data)
	{
		return byteToHexString(data, data.length);
	}

	/**
	 * Converts byte array to readable hex string
	 * @param data array of bytes
	 * @return string with hex values
	 */
	public static String byteToHexString(byte[] data, int size)
	{
		StringBuilder sb = new StringBuilder();

		if(data != null)
		{
			// Stops at whichever of size or data.length is smaller; null data gives an empty
			// string.
			for(int i = 0; (i < data.length) && (i < size); i++)
			{
				// Each byte is two uppercase digits plus a space, so the output ends with a space;
				// a line separator follows every 32nd byte.
				sb.append(String.format("%02X ", data[i]));

				if((i + 1) % 32 == 0)
					sb.append(System.lineSeparator());
			}
		} 

		return sb.toString();
	}

	public static String readOneLine(File in) {
		try {
			BufferedReader br = new BufferedReader(new FileReader(in));
			// Returns the first line without its terminator, or null for an empty file or an
			// IOException.
			String s = br.readLine();
			br.close();
			return s;
		} catch (IOException e) {
			return null;
		}
	}

	public static String createRegexByPortName(String name){
		// Limit -1 keeps trailing empty segments; the last segment is anchored at the end, so
		// "/dev/ttyUSB0" gives "ttyUSB0$" and a trailing slash gives "$".
		String splitedStr[] = name.split("/",-1);
		return splitedStr[splitedStr.length - 1] + "$";
	}

	public static InetSocketAddress parseInetSocketAddress(String in, String split) throws ParseException {
		if(in == null)
			throw new ParseException("Invalid parameters.",0);
		String[] parts = in.split(split);
		if(parts.length < 2)
			throw new ParseException("Invalid parameters.",2);

		String address = parts[0];
		int port;
		try {
			port = Integer.parseInt(parts[1]);
		} catch (NumberFormatException e) {
			throw new ParseException("Invalid parameters.", 2);
		}

		// InetSocketAddress throws IllegalArgumentException for ports outside 0..65535 and tries
		// to resolve the host name.
		return new InetSocketAddress(address, port);
	}

	/**
	 * Dotted IPv4 with each octet 0 to 255, leading zeros allowed up to three digits.
	 */
	private static final String IPADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

	public static boolean isInetAddress(String in, String split){
		if(in == null) return false;

		String[] parts = in.split(split);
		String address = parts[0];

		Pattern pattern = Pattern.compile(IPADDRESS_PATTERN);
		Matcher matcher = pattern.matcher( (address != null) ? address: in);
		return matcher.matches();
	}

	public static int tryParseInt(String value) {
		// -1 marks a parse failure, so a real "-1" cannot be told apart.
		int temp = -1;
		try {
			temp = Integer.parseInt(value);
		} catch (NumberFormatException ignored) {
		}

		return temp;
	}

	public static OSType getOSType()
	{
		// Only a recognised OS is cached; any other stays UNKNOWN and is detected again on each
		// call.
		if(osType == OSType.UNKNOWN)
		{
			// Android also reports Linux, so the Java specification vendor tells them apart.
			if(SystemUtils.IS_OS_LINUX)
			{
				String JavaSpecVendorAndroid = "The Android Project";
				boolean android = JavaSpecVendorAndroid.equals(System.getProperty("java.specification.vendor"));
				osType = android ? OSType.ANDROID: OSType.LINUX;
			}
			else if(SystemUtils.IS_OS_WINDOWS)
				osType = OSType.WINDOWS;
			else if(SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX)
				osType = OSType.MAC_OS;
		}

		return osType;
	}
}
