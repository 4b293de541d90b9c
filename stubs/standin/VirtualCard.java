/*
 * Stand-in for a contactless card on the RFID reader. The reader is pcscd's virtual reader from
 * vsmartcard-vpcd, which takes a card on TCP port 35963 of this machine: placing the card connects
 * to it and removing the card closes the connection. The card answers the ATR request and the
 * Get Data command for its UID.
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;

public class VirtualCard implements Runnable
{

	private static final byte[] ATR = HexFormat.of().parseHex("3B8F8001804F0CA0000003060300030000000068");

	private static final byte[] GET_UID = HexFormat.of().parseHex("FFCA000000");

	private final byte[] uid;

	private Socket socket;

	/**
	 * @param uid
	 *            the card's UID in hex
	 */
	public VirtualCard(String uid)
	{
		this.uid = HexFormat.of().parseHex(uid);
	}

	/**
	 * Places one card with the UID given in hex as the first argument and removes it when a line
	 * is entered or standard input ends.
	 */
	public static void main(String[] args) throws IOException
	{
		VirtualCard card = new VirtualCard(args[0]);
		card.place();
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		card.remove();
	}

	public void place() throws IOException
	{
		socket = new Socket("localhost", 35963);
		new Thread(this, "virtual card").start();
	}

	public void remove() throws IOException
	{
		socket.close();
	}

	/**
	 * Answers the reader's messages, each a two-byte big-endian length and that many bytes, until
	 * the card is removed.
	 */
	@Override
	public void run()
	{
		try
		{
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true)
			{
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				byte[] answer = answer(message);
				if (answer != null)
				{
					out.writeShort(answer.length);
					out.write(answer);
					out.flush();
				}
			}
		}
		catch (IOException e)
		{
			// the card was removed or the reader went away
		}
	}

	private byte[] answer(byte[] message)
	{
		if (message.length == 1)
		{
			// control codes: 0 power off, 1 power on, 2 reset, 4 the ATR
			return message[0] == 4 ? ATR : null;
		}
		if (Arrays.equals(message, GET_UID))
		{
			byte[] response = Arrays.copyOf(uid, uid.length + 2);
			response[uid.length] = (byte) 0x90;
			return response;
		}
		// instruction not supported
		return new byte[] { 0x6D, 0x00 };
	}
}
