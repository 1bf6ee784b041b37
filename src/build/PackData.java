import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/* Build step: packs every file of a folder into data.pak as PackedResources reads it.
 * The pack starts with its index, every byte stored as its character minus 127:
 * " Sword&Rose1.2,<index length>" then "\r\n/name,size" per entry; the entries' bytes follow in index order. */
public class PackData
{
	public static void main(String[] args) throws Exception
	{
		File[] files = new File(args[0]).listFiles();
		// listFiles gives no fixed order, so sorting keeps entry order and pack bytes the same
		// from run to run.
		Arrays.sort(files);
		StringBuffer entries = new StringBuffer();
		ByteArrayOutputStream contents = new ByteArrayOutputStream();
		for(int i = 0; i < files.length; i++)
		{
			byte[] data = Files.readAllBytes(files[i].toPath());
			if(data.length >= 32768)
			{
				throw new IllegalArgumentException(files[i] + " is 32768 bytes or more");
			}
			entries.append("\r\n/").append(files[i].getName()).append(',').append(data.length);
			contents.write(data);
		}
		/* the index names its own length: grow it until the digits stand still */
		String index = "";
		int indexLength;
		// The index names its own length. With 100 characters of entries, the passes give 116,
		// then 118, then 118 again.
		do
		{
			indexLength = index.length();
			index = " Sword&Rose1.2," + indexLength + entries;
		}
		while(index.length() != indexLength);
		byte[] pack = new byte[index.length() + contents.size()];
		for(int i = 0; i < index.length(); i++)
		{
			// The cast wraps into a signed byte: '/' (47) becomes -80.
			pack[i] = (byte)(index.charAt(i) - 127);
		}
		System.arraycopy(contents.toByteArray(), 0, pack, index.length(), contents.size());
		// This is checked after assembly, so the limit covers the index as well as the entries.
		if(pack.length >= 60475)
		{
			throw new IllegalArgumentException("data.pak is 60475 bytes or more");
		}
		new File(args[1]).getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream output = new FileOutputStream(args[1]);
		output.write(pack);
		output.close();
		System.out.println("data.pak: " + files.length + " entries, " + pack.length + " bytes");
	}
}
