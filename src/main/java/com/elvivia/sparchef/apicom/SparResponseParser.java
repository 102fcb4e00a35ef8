/*
 * Turns an HTTP response for a Command into a parsed XML object by choosing a handler class from
 * the command type and running the shared SAX parser over the body. A non-200 status or a null
 * stream ends in a wrongAnswerFromServer exception, and a type with no handler is a
 * developerError. The last failing status line stays in the status field.
 */
package com.elvivia.sparchef.apicom;

import com.elvivia.sparchef.apicom.object.GpsCoords;
import com.elvivia.sparchef.apicom.object.HelpUrl;
import com.elvivia.sparchef.apicom.object.PostPhotoResponse;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.sparchef.apicom.object.RecipeTags;
import com.elvivia.sparchef.apicom.object.Recipes;
import com.elvivia.sparchef.apicom.object.SalePdfUrl;
import com.elvivia.sparchef.apicom.object.Wines;
import com.elvivia.util.parser.XMLTag;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.xml.sax.SAXException;

public class SparResponseParser {
	SAXParser parser;
	StatusLine status;
	boolean parsing;

	public SparResponseParser(SAXParser parser) {
		this.parser = parser;
	}
	
	public Object parse(
			HttpResponse response, Command cmd, InputStream stream
	) throws APIComException, SAXException, IOException {
		// The status is recorded first, but a non-200 reply fails only after the handler is
		// chosen, so an unknown command type is reported before a bad status.
		if (response.getStatusLine().getStatusCode() != 200) {
			this.status = response.getStatusLine();
			parsing=false;
		} else parsing=true;

		XMLTag tag;
		switch (cmd.getCommandType()) {
			case Command.COMMAND_TYPE_SEARCH:
				tag = new Recipes(parser);
				break;
			case Command.COMMAND_TYPE_GET_RECIPE:
				tag = new Recipe(parser);
				break;
			case Command.COMMAND_TYPE_GET_WINES:
				tag = new Wines(parser);
				break;
			case Command.COMMAND_TYPE_GET_TAGS:
				tag = new RecipeTags(parser);
				break;
			case Command.COMMAND_TYPE_GET_HELP:
				tag = new HelpUrl(parser);
				break;
			case Command.COMMAND_TYPE_GET_SALE_PDF:
				tag = new SalePdfUrl(parser);
				break;
			case Command.COMMAND_TYPE_GET_GPS_COORDS:
				tag = new GpsCoords(parser);
				break;
			case Command.COMMAND_TYPE_POST_PHOTO:
				tag = new PostPhotoResponse(parser);
				break;
			default:
				throw new APIComException(
					"Wrong Command type:" + cmd.getCommandType(),
					APIComException.typeEnum.developerError);
		}
		if (!parsing) {
			throw initParseError(cmd.getCommandType());
		}
		if (stream == null) {
			throw initParseError(cmd.getCommandType());
		}

		// The handler object collects the parsed data and is itself the result.
		parser.parse(stream, tag);
		return tag;
	}

	public static void cleanup() {
	}

	private APIComException initParseError(int cmd_type) {
		return new APIComException(
				"Unable to parse stream api(" +
						"cmd_type:" + cmd_type + ") response !",
				APIComException.typeEnum.wrongAnswerFromServer);
	}
 	
}
