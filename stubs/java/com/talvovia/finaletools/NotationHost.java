package com.talvovia.finaletools;

/*
 * STAND-IN FOR THE HOST. The plug-in runs inside a music-notation host
 * program, which is not on these machines. This short program does the
 * host's part of each job and no more: it opens a document file into the
 * stand-in bridge (Pdk), calls the plug-in's start for the job, and prints
 * what came out.
 *
 *   export <document> <file.musicxml>   writes the document as MusicXML
 *   import <file.musicxml> <document>   reads MusicXML into a new document
 */

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NotationHost
{
	private static final String USAGE = "usage: NotationHost export <document> <file.musicxml>\n"
			+ "       NotationHost import <file.musicxml> <document>";

	private NotationHost()
	{
	}

	public static void main(String[] args)
	{
		System.exit(run(args));
	}

	/** Runs a command; answers the exit code. */
	static int run(String[] args)
	{
		String command = args.length > 0 ? args[0] : "";
		try
		{
			if (command.equals("export") && args.length == 3)
			{
				return export(new File(args[1]), new File(args[2]));
			}
			if (command.equals("import") && args.length == 3)
			{
				return importFile(new File(args[1]), new File(args[2]));
			}
		}
		catch (IOException | RuntimeException e)
		{
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			System.err.println(command + " failed: " + cause);
			return 1;
		}
		System.err.println(USAGE);
		return 2;
	}

	/** Opens a document, exports it to a MusicXML file and prints what the file holds. */
	private static int export(File document, File musicXml) throws IOException
	{
		Pdk fx = Pdk.open(document);
		Document doc = new FinaleToXml(fx).export(musicXml);
		int[] counts = count(doc);
		System.out.println("Wrote " + musicXml + ": " + counts[0] + " part(s), " + counts[1] + " measure(s), "
				+ counts[2] + " note(s)");
		return 0;
	}

	/**
	 * Imports a MusicXML file into an empty document, saves the document and
	 * prints what it holds. Music the import could not place is reported; a
	 * file it could not read at all saves nothing.
	 */
	private static int importFile(File musicXml, File document) throws IOException
	{
		Pdk fx = new Pdk();
		try
		{
			new FinaleFromXml(fx).load(musicXml);
		}
		catch (DoletException e)
		{
			if (fx.count("OT_MEASURE_SPEC") == 0)
			{
				System.err.println("import failed: " + e.getMessage());
				return 1;
			}
			System.err.println("import: " + e.getMessage());
		}
		fx.save(document);
		System.out.println("Wrote " + document + ": " + fx.count("OT_INSTRUMENT_USED") + " staff(s), "
				+ fx.count("OT_MEASURE_SPEC") + " measure(s), " + countEntries(fx) + " entr(ies)");
		return 0;
	}

	/** The entries of all the layers of all staves and measures of the score's staff list. */
	static int countEntries(Pdk fx)
	{
		int entries = 0;
		int staves = fx.count("OT_INSTRUMENT_USED");
		int measures = fx.count("OT_MEASURE_SPEC");
		Tgf tgf = new Tgf(fx, fx.getVersion());
		for (short slot = 1; slot <= staves; slot++)
		{
			for (short m = 1; m <= measures; m++)
			{
				for (short layer = 0; layer < fx.getMaxLayers(); layer++)
				{
					if (tgf.load(InstrumentUsed.GLOBAL, slot, m, layer, true))
					{
						entries += tgf.getNumEntries();
					}
				}
			}
		}
		return entries;
	}

	/**
	 * The parts, measures and notes of a MusicXML document: a note is a
	 * measure's child with a pitch (or an unpitched position).
	 */
	static int[] count(Document doc)
	{
		int[] counts = new int[3];
		counts[0] = doc.getElementsByTagName("part").getLength();
		NodeList measures = doc.getElementsByTagName("measure");
		counts[1] = measures.getLength();
		for (int ii = 0; ii < measures.getLength(); ii++)
		{
			for (Node c = measures.item(ii).getFirstChild(); c != null; c = c.getNextSibling())
			{
				if (c instanceof Element && isNote((Element) c))
				{
					counts[2]++;
				}
			}
		}
		return counts;
	}

	private static boolean isNote(Element element)
	{
		for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling())
		{
			if (c instanceof Element)
			{
				String name = ((Element) c).getTagName();
				if (name.equals("pitch") || name.equals("unpitched"))
				{
					return true;
				}
			}
		}
		return false;
	}
}
