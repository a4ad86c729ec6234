package com.norvenia.photo.opeapi.retrofit;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.norvenia.photo.opeapi.exceptions.AnotherPhoto;
import com.norvenia.photo.opeapi.exceptions.BadImage;
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photo.opeapi.exceptions.MouthClosed;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photo.opeapi.exceptions.OpeApiException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

/**
 * Answer of addtask, read from
 * {@code <image_process_response><request_id/><status/>[<err_code/><description/>]</image_process_response>}.
 * Elements are matched by name at any depth; unknown ones are skipped.
 */
public class ProcessQueueResult {

    private String status;
    private String errorCode;
    private String description;
    private String requestId;

    public String getStatus() {
        return status;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Takes the text of one element; names this type doesn't keep are ignored.
     */
    void setField(String name, String text) {
        switch (name) {
            case "status":
                status = text;
                break;
            case "err_code":
                errorCode = text;
                break;
            case "description":
                description = text;
                break;
            case "request_id":
                requestId = text;
                break;
            default:
                break;
        }
    }

    static <T extends ProcessQueueResult> T parse(T result, Reader reader)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        String name = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (event == XmlPullParser.TEXT && name != null) {
                result.setField(name, parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                name = null;
            }
        }
        return result;
    }

    /**
     * Does nothing for an answer with status OK and no err_code; otherwise throws the exception
     * that the err_code maps to (see toException). A missing answer is an OpeApiException too.
     */
    public static void throwException(Context context, ProcessQueueResult result) throws OpeApiException {
        if (result == null) {
            throw new OpeApiException(null, "Empty server answer");
        }
        if (TextUtils.isEmpty(result.errorCode) && "OK".equalsIgnoreCase(result.status)) {
            return;
        }
        throw toException(result.errorCode, result.description);
    }

    /**
     * Server error codes: -1001 image URL not found, -1002 bad image, -1003 invalid rectangle,
     * -1004 no face, -1005 another photo needed, -1006 mouth closed, -1007 no such template. Any
     * other code (or an error status without one) is a plain OpeApiException.
     */
    private static OpeApiException toException(String code, String description) {
        switch (code == null ? "" : code) {
            case "-1001":
                return new ImageUrlNotFound(code, description);
            case "-1002":
                return new BadImage(description);
            case "-1003":
                return new InvalidRectangle(code, description);
            case "-1004":
                return new NoFace(code, description);
            case "-1005":
                return new AnotherPhoto(code, description);
            case "-1006":
                return new MouthClosed(code, description);
            case "-1007":
                return new NoSuchTemplate(code, description);
            default:
                return new OpeApiException(code, description);
        }
    }
}
