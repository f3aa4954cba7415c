/*
 * Builds shell command text that inspects a target folder for one of three request commands,
 * returned as a string or as UTF-8 bytes. The folder path is embedded percent-encoded inside
 * single quotes and decoded in the shell by perl, so control characters, percent signs and quotes
 * never appear raw in the script.
 */
package com.ralvidex.nbr.controller.utils;

import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AixHostUtils {

  public static String getCollectFileLevelInfoScriptByString(final CollectFileLevelInfoRequest request) {
    String script = "";
    // The target path is passed percent-encoded and decoded by perl; the appended "x" keeps trailing newlines intact.
    String decodeTargetPath = "targetPath=$(perl -e 'my $p = $ARGV[0]; " +
                              "$p =~ s/%([0-9A-Fa-f]{2})/chr(hex($1))/ge; print $p . \"x\"' " + "'" +
                              percentEncode(request.getTargetFolder()) + "'); targetPath=${targetPath%x}; ";

    switch (request.getCommand()) {
      case LIST_FOLDER:
        // Keeps hidden and visible directories other than . and .. and prints one line for each:
        // its modification time, a space, then its full path with %, control characters and DEL
        // percent-encoded so the entry stays on one line. The head command stops the output after
        // 1,000,000 lines.
        script = decodeTargetPath +
                 "for dir in \"$targetPath\"/* \"$targetPath\"/.*; do " +
                 "[ -d \"$dir\" ] && " +
                 "[ \"$(basename \"$dir\")\" != \".\" ] && " +
                 " [ \"$(basename \"$dir\")\" != \"..\" ] && " +
                 " perl -e 'my $p = $ARGV[0]; " +
                 "$p =~ s/([%\\x00-\\x1f\\x7f])/sprintf(\"%%%02X\", ord($1))/ge; " +
                 "print((stat($ARGV[0]))[9] . \" $p\\n\")' \"$dir\"; " +
                 "done | head -1000000";
        break;
      case CHECK_FOLDER:
        script = decodeTargetPath +
                 "test -d \"$targetPath\" && echo EXISTS || echo MISSING";
        break;
      case GET_MOUNTED_ON:
        // Walks up with dirname until df accepts the path or / is reached, then reads the file
        // system from the first column of df's last line and the mount point from its seventh
        // column. It prints the mount point only if, after stripping a leading /dev/ from both,
        // the file system matches the volume name; otherwise it prints an empty line.
        script = decodeTargetPath +
                 "volumeName='" + StringUtils.escapeSingleQuote(request.getVolumeName()) + "'; " +
                 "checkPath=\"$targetPath\"; " +
                 "while [ \"$checkPath\" != \"/\" ] && ! df \"$checkPath\" >/dev/null 2>&1; do " +
                 "checkPath=$(dirname \"$checkPath\");" +
                 " done; " +
                 "rawData=$(df \"$checkPath\" | tail -1); " +
                 "fileSystem=$(echo \"$rawData\" | awk '{print $1}'); " +
                 "mountedOn=$(echo \"$rawData\" | awk '{print $7}'); " +
                 "[[ \"${fileSystem#/dev/}\" == \"${volumeName#/dev/}\" ]] && echo \"$mountedOn\" || echo \"\"";
        break;
      default:
        throw new UnsupportedOperationException("Not supported for " + request.getCommand());
    }

    return script;
  }

  private static String percentEncode(final String value) {
    final StringBuilder encoded = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Encodes control characters, DEL, % and the single quote as uppercase %XX, so a'b 50%
      // becomes a%27b 50%25, while characters above 127 pass through unchanged.
      if (c < 32 || c == 127 || c == '%' || c == '\'') {
        encoded.append(String.format("%%%02X", (int) c));
      } else {
        encoded.append(c);
      }
    }
    return encoded.toString();
  }

  public static ByteString getCollectFileLevelInfoScript(final CollectFileLevelInfoRequest request) {
    final String script = getCollectFileLevelInfoScriptByString(request);
    try {
      return ByteString.copyFrom(script, StandardCharsets.UTF_8.name());
    } catch (IOException e) {
      // The charset-name overload declares UnsupportedEncodingException, an IOException that UTF-8
      // never raises, so it is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }
}
