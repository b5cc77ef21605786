/*
 * Maps file names to MIME content types by extension. A static initializer fills one shared
 * MimetypesFileTypeMap with a built-in list of type-and-extension lines, then appends lines from
 * an optional mime.types resource on the classpath; getContentType afterwards only reads that map.
 * A later entry for the same extension replaces an earlier one, so resource lines override the
 * built-in list.
 */
package pl.pelritec.procertum.util.internet;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeTypes {

	private static final Logger log = LoggerFactory.getLogger(MimeTypes.class);
	
	/**
	 * Shared by every call; it is created and filled once during class initialization, before
	 * getContentType can run, and is not reassigned afterwards.
	 */
	private static MimetypesFileTypeMap mimeTypes;
	 
    static{
        // The no-argument constructor also loads the map's default mime.types sources, but entries
        // added through addMimeTypes are searched before those, so the lines below take
        // precedence.
        mimeTypes = new MimetypesFileTypeMap();
        // Each line is a MIME type followed by whitespace-separated extensions without dots. Both
        // upper- and lower-case spellings are listed, so style.css and STYLE.CSS both resolve to
        // text/css; mixed-case spellings such as Css are not listed.
        mimeTypes.addMimeTypes("text/css CSS css");
        mimeTypes.addMimeTypes("application/x-iphone III iii");
        mimeTypes.addMimeTypes("application/x-csh CSH csh");
        mimeTypes.addMimeTypes("application/vnd.ms-excel XLA xla XLC xlc XLM xlm XLS xls XLT xlt XLW xlw");
        mimeTypes.addMimeTypes("application/x-bcpio BCPIO bcpio");
        mimeTypes.addMimeTypes("image/tiff TIF tif TIFF tiff");
        mimeTypes.addMimeTypes("audio/x-aiff AIF aif AIFC aifc AIFF aiff");
        mimeTypes.addMimeTypes("application/x-tex TEX tex");
        mimeTypes.addMimeTypes("application/vnd.ms-powerpoint POT pot PPS pps PPT ppt");
        mimeTypes.addMimeTypes("application/x-troff ROFF roff T t TR tr");
        mimeTypes.addMimeTypes("image/x-cmu-raster RAS ras");
        mimeTypes.addMimeTypes("application/x-gtar GTAR gtar");
        mimeTypes.addMimeTypes("application/vnd.ms-pkiseccat CAT cat");
        mimeTypes.addMimeTypes("image/gif GIF gif");
        mimeTypes.addMimeTypes("application/olescript AXS axs");
        mimeTypes.addMimeTypes("image/pipeg JFIF jfif");
        mimeTypes.addMimeTypes("audio/mpeg MP3 mp3");
        mimeTypes.addMimeTypes("message/rfc822 MHT mht MHTML mhtml NWS nws");
        mimeTypes.addMimeTypes("application/x-hdf HDF hdf");
        mimeTypes.addMimeTypes("image/x-portable-anymap PNM pnm");
        mimeTypes.addMimeTypes("application/x-compress Z z");
        mimeTypes.addMimeTypes("application/x-msterminal TRM trm");
        mimeTypes.addMimeTypes("x-world/x-vrml FLR flr VRML vrml WRL wrl WRZ wrz XAF xaf XOF xof");
        mimeTypes.addMimeTypes("text/x-setext ETX etx");
        mimeTypes.addMimeTypes("application/x-dvi DVI dvi");
        mimeTypes.addMimeTypes("application/octet-stream * * BIN bin CLASS class DMS dms EXE exe LHA lha LZH lzh");
        mimeTypes.addMimeTypes("application/x-x509-ca-cert CER cer CRT crt DER der");
        mimeTypes.addMimeTypes("application/set-registration-initiation SETREG setreg");
        mimeTypes.addMimeTypes("video/x-la-asf LSF lsf LSX lsx");
        mimeTypes.addMimeTypes("application/rtf RTF rtf");
        mimeTypes.addMimeTypes("application/x-compressed TGZ tgz");
        mimeTypes.addMimeTypes("audio/x-wav WAV wav");
        mimeTypes.addMimeTypes("application/x-mspublisher PUB pub");
        mimeTypes.addMimeTypes("application/vnd.ms-pkistl STL stl");
        mimeTypes.addMimeTypes("application/x-troff-ms MS ms");
        mimeTypes.addMimeTypes("image/x-xwindowdump XWD xwd");
        mimeTypes.addMimeTypes("application/x-pkcs7-certificates P7B p7b SPC spc");
        mimeTypes.addMimeTypes("image/x-rgb RGB rgb");
        mimeTypes.addMimeTypes("application/x-wais-source SRC src");
        mimeTypes.addMimeTypes("application/hta HTA hta");
        mimeTypes.addMimeTypes("application/x-tcl TCL tcl");
        mimeTypes.addMimeTypes("application/x-troff-me ME me");
        mimeTypes.addMimeTypes("audio/x-pn-realaudio RA ra RAM ram");
        mimeTypes.addMimeTypes("application/x-pkcs7-certreqresp P7R p7r");
        mimeTypes.addMimeTypes("application/msword DOC doc DOT dot");
        mimeTypes.addMimeTypes("video/x-msvideo AVI avi");
        mimeTypes.addMimeTypes("image/cis-cod COD cod");
        mimeTypes.addMimeTypes("application/vnd.ms-works WCM wcm WDB wdb WKS wks WPS wps");
        mimeTypes.addMimeTypes("text/richtext RTX rtx");
        mimeTypes.addMimeTypes("application/x-shockwave-flash SWF swf");
        mimeTypes.addMimeTypes("application/x-texinfo TEXI texi TEXINFO texinfo");
        mimeTypes.addMimeTypes("image/svg+xml SVG svg");
        mimeTypes.addMimeTypes("application/x-javascript JS js");
        mimeTypes.addMimeTypes("application/x-sv4cpio SV4CPIO sv4cpio");
        mimeTypes.addMimeTypes("application/x-internet-signup INS ins ISP isp");
        mimeTypes.addMimeTypes("application/x-msaccess MDB mdb");
        mimeTypes.addMimeTypes("application/x-troff-man MAN man");
        mimeTypes.addMimeTypes("text/plain BAS bas C c H h TXT txt");
        mimeTypes.addMimeTypes("video/quicktime MOV mov QT qt");
        mimeTypes.addMimeTypes("application/fractals FIF fif");
        mimeTypes.addMimeTypes("application/vnd.ms-project MPP mpp");
        mimeTypes.addMimeTypes("application/x-mswrite WRI wri");
        mimeTypes.addMimeTypes("image/bmp BMP bmp");
        mimeTypes.addMimeTypes("application/futuresplash SPL spl");
        mimeTypes.addMimeTypes("image/x-portable-graymap PGM pgm");
        mimeTypes.addMimeTypes("application/pdf PDF pdf");
        mimeTypes.addMimeTypes("application/x-msmetafile WMF wmf");
        mimeTypes.addMimeTypes("application/x-mscardfile CRD crd");
        mimeTypes.addMimeTypes("application/x-tar TAR tar");
        mimeTypes.addMimeTypes("application/winhlp HLP hlp");
        mimeTypes.addMimeTypes("application/x-cdf CDF cdf");
        mimeTypes.addMimeTypes("image/x-portable-bitmap PBM pbm");
        mimeTypes.addMimeTypes("application/x-sh SH sh");
        mimeTypes.addMimeTypes("application/x-pkcs12 P12 p12 PFX pfx");
        mimeTypes.addMimeTypes("application/zip ZIP zip");
        mimeTypes.addMimeTypes("text/x-component HTC htc");
        // Registers cdf again; because the later entry for an extension replaces the earlier one,
        // .cdf resolves to application/x-netcdf rather than application/x-cdf.
        mimeTypes.addMimeTypes("application/x-netcdf CDF cdf NC nc");
        mimeTypes.addMimeTypes("text/scriptlet SCT sct");
        mimeTypes.addMimeTypes("application/x-director DCR dcr DIR dir DXR dxr");
        mimeTypes.addMimeTypes("application/x-msmediaview M13 m13 M14 m14 MVB mvb");
        mimeTypes.addMimeTypes("application/ynd.ms-pkipko PKO pko");
        mimeTypes.addMimeTypes("application/x-sv4crc SV4CRC sv4crc");
        mimeTypes.addMimeTypes("application/vnd.ms-pkicertstore SST sst");
        mimeTypes.addMimeTypes("application/x-msschedule SCD scd");
        mimeTypes.addMimeTypes("text/html HTM htm HTML html STM stm");
        mimeTypes.addMimeTypes("image/ief IEF ief");
        mimeTypes.addMimeTypes("application/x-perfmon PMA pma PMC pmc PML pml PMR pmr PMW pmw");
        mimeTypes.addMimeTypes("image/x-icon ICO ico");
        mimeTypes.addMimeTypes("application/envoy EVY evy");
        mimeTypes.addMimeTypes("application/x-pkcs7-signature P7S p7s");
        mimeTypes.addMimeTypes("image/jpeg JPE jpe JPEG jpeg JPG jpg");
        mimeTypes.addMimeTypes("application/pics-rules PRF prf");
        mimeTypes.addMimeTypes("application/x-pkcs7-mime P7C p7c P7M p7m");
        mimeTypes.addMimeTypes("application/pkix-crl CRL crl");
        mimeTypes.addMimeTypes("image/x-xbitmap XBM xbm");
        mimeTypes.addMimeTypes("video/x-sgi-movie MOVIE movie");
        mimeTypes.addMimeTypes("text/x-vcard VCF vcf");
        mimeTypes.addMimeTypes("application/x-latex LATEX latex");
        mimeTypes.addMimeTypes("application/postscript AI ai EPS eps PS ps");
        mimeTypes.addMimeTypes("image/x-xpixmap XPM xpm");
        mimeTypes.addMimeTypes("image/x-portable-pixmap PPM ppm");
        mimeTypes.addMimeTypes("application/mac-binhex40 HQX hqx");
        mimeTypes.addMimeTypes("video/x-ms-asf ASF asf ASR asr ASX asx");
        mimeTypes.addMimeTypes("application/x-msdownload DLL dll");
        mimeTypes.addMimeTypes("image/x-cmx CMX cmx");
        mimeTypes.addMimeTypes("application/x-msclip CLP clp");
        mimeTypes.addMimeTypes("application/internet-property-stream ACX acx");
        mimeTypes.addMimeTypes("audio/mid MID mid RMI rmi");
        mimeTypes.addMimeTypes("application/x-stuffit SIT sit");
        mimeTypes.addMimeTypes("application/x-ustar USTAR ustar");
        mimeTypes.addMimeTypes("application/x-gzip GZ gz");
        mimeTypes.addMimeTypes("application/pkcs10 P10 p10");
        mimeTypes.addMimeTypes("text/h323 323 323");
        mimeTypes.addMimeTypes("application/x-shar SHAR shar");
        mimeTypes.addMimeTypes("application/x-msmoney MNY mny");
        mimeTypes.addMimeTypes("application/set-payment-initiation SETPAY setpay");
        mimeTypes.addMimeTypes("application/x-cpio CPIO cpio");
        mimeTypes.addMimeTypes("text/webviewhtml HTT htt");
        mimeTypes.addMimeTypes("audio/x-mpegurl M3U m3u");
        mimeTypes.addMimeTypes("text/tab-separated-values TSV tsv");
        mimeTypes.addMimeTypes("audio/basic AU au SND snd");
        mimeTypes.addMimeTypes("video/mpeg MP2 mp2 MPA mpa MPE mpe MPEG mpeg MPG mpg MPV2 mpv2");
        mimeTypes.addMimeTypes("text/iuls ULS uls");
        mimeTypes.addMimeTypes("application/oda ODA oda");
    
        mimeTypes.addMimeTypes("application/vnd.ms-outlook MSG msg");
        mimeTypes.addMimeTypes("text/xml XML xml");
        // With this line, lookups for .odt return the OpenOffice extension type unless the
        // resource file registers odt again.
        mimeTypes.addMimeTypes("application/vnd.openofficeorg.extension ODT odt OXT oxt");
        
          
        // dodatkowe typy z pliku mime.types na classpath, o ile istnieje
        InputStream is = MimeTypes.class.getClassLoader().getResourceAsStream("pl/pelritec/procertum/util/internet/mime.types");
        // getResourceAsStream returns null when the resource does not exist, and then only the
        // built-in entries above are used.
        if(is != null){
            try{
                if (false) { throw (IOException) null; } // pozwala kompilatorowi przyjąć poniższy blok catch (commons-io 2.x)
                // Reads the resource as UTF-8 text one line at a time, so each line must be a
                // complete entry in the same format as the built-in strings.
                LineIterator lines = IOUtils.lineIterator(is, "UTF-8");
                while(lines.hasNext()){
                	String line = lines.next();
                	// Lines whose first non-blank character is # are treated as comments and
                	// skipped; every other line, including blank ones, is passed unchanged to
                	// addMimeTypes.
                	if (!line.trim().startsWith("#"))
                		mimeTypes.addMimeTypes(line);
                }
            }catch(IOException e){
            	// A read failure is logged with an empty message and does not stop class
            	// initialization; entries already added, built-in or from the resource, remain in
            	// the map.
            	log.error("",e);
            }finally{
            	// Runs whether reading succeeded or failed, so the resource stream is released in
            	// both cases.
            	IOUtils.closeQuietly(is);
            }
        }
    }
    
	/**
	 * Looks up the text after the last dot in the name: archive.tar.gz finds gz and returns
	 * application/x-gzip, and photo.JPG returns image/jpeg. A name with no dot or with an
	 * unregistered extension gets the map's default, application/octet-stream.
	 */
	public static String getContentType(String fileName) {
		return mimeTypes.getContentType(fileName);
	}
}
