/*
 * Reads a list of model files named in applet parameters, parses one at a time into vertex, edge,
 * face and color arrays, and hands them to a Scene3DView that projects and rotates them. init
 * reads every parameter, builds the mode buttons, the file list and ten text buttons in three
 * stacked rows, and loads the first file. loadDataFile parses a file, computeBounds copies the
 * arrays plus a centre and fitted scale into the view, and the initial angles are then applied
 * axis by axis. A background thread repaints the view every frameDelay milliseconds while it
 * animates, and action turns each button or list choice into changes of the view's axis,
 * rotationSign, scale or renderMode.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class ThreeDimView extends Applet implements Runnable
{
    /**
     * Holds the most recently loaded image; init wraps it, with imageWidth and imageHeight, in a
     * PixelBuffer straight after each loadImage call, before the next call replaces it.
     */
    Image image;
    Thread animThread = null;
    int width, height;
    int frameDelay = 200;

    /**
     * Parallel arrays: entry i holds the title and location from parameter file<i> and matches
     * item i of fileChoice, so a list index selects the file directly.
     */
    String dataFiles[], fileTitles[];
    int fileCount=0;
    int selectedFile = 0;
    Choice fileChoice = new Choice();

    ButtonCanvas
        plusXButton, minusXButton, plusYButton, minusYButton,
        plusZButton, minusZButton, plusSizeButton, minusSizeButton,
        stopButton, resetButton;

    HoverButton wireframeButton, shadedButton, hiddenLineButton;

    /**
     * A nonzero spinEnabled starts the view animating after every file load; displayMode becomes
     * the view's renderMode.
     */
    int imageWidth, imageHeight, spinEnabled = 0;
    int displayMode = 0;

    Scene3DView sceneView;

    float shadeWeight = 1.0f;    // weight of the nearer pixel where two blend, 0<shadeWeight<=1

    int vertexCount = 0, edgeCount = 0, faceCount = 0, colorCount = 0;
    /**
     * Filled by loadDataFile and handed to the view by reference: x, y, z per vertex, red, green,
     * blue per palette entry, two ints per edge and three per face, plus one color number per edge
     * and per face.
     */
    float vertices[][];
    int palette[][], faceColors[], edgeColors[];
    int edges[][], faces[][];
    /**
     * extent is the largest of the three bounding-box spans; every scale computation divides by
     * it.
     */
    float minX,maxX,minY,maxY,minZ,maxZ,extent=0;
    /**
     * baseScale is the share of viewWidth that extent maps to after a load or reset; currentScale
     * moves by 0.1 per size click.
     */
    float baseScale = 0.7f, currentScale = 0.7f;
    int angleStep = 5;

    int viewWidth, viewHeight;

    // background color of the 3D scene
    int bgRed=0, bgGreen=0, bgBlue=0;

    int initialAngleX = 0;
    int initialAngleY = 0;
    int initialAngleZ = 0;
    int initialFlag=1;

    // colors for plugin interface and the 3D background
    Color mainBackground=new Color(192,192,192);
    Color mainForeground=new Color(0,0,0);
    Color buttonBackground=new Color(60,192,255);
    Color buttonForeground=new Color(0,0,0);

    // whether a valid registration was found
    boolean registered=false;


    public final void init()
    {
        super.init();

        width  = size().width;
        height = size().height;
        // The scene area leaves 40 pixels of width and 120 of height for everything drawn around
        // it.
        viewWidth  = width-40;
        viewHeight = height-120;
        int icol[];
	String dataLine[];

        // Runs first because loadDataFile, called later here, copies registered into the view's
        // watermark flag.
        checkRegistration();

        // number of data files
        fileCount = new Integer(getParameter("nfiles")).intValue();
        dataFiles = new String[fileCount];
        fileTitles = new String[fileCount];
        for (int i=0;i<fileCount;i++)
            {
                // Each file<i> value is "title|location" as cut by splitFields; fewer than two
                // fields throws here.
                dataLine = splitFields(getParameter("file"+String.valueOf(i)));
                fileTitles[i] = dataLine[0];
                dataFiles[i] = dataLine[1];
                fileChoice.addItem(fileTitles[i]);
            }

        // initial display mode
        displayMode = new Integer(getParameter("display")).intValue();
        // Any nonzero value becomes 1, so the start mode is 0 or 1; mode 2 is reachable only
        // through its button.
        if (displayMode!=0) displayMode=1;

        // whether rotation is automatic
        spinEnabled = new Integer(getParameter("spin")).intValue();

        // angle of rotation
        angleStep = new Integer(getParameter("anglestep")).intValue();

        // size of the 3D projection
        baseScale = new Float(getParameter("scale")).floatValue();
        // Clamped to 0.1..1.0, so 1.5 becomes 1.0 and 0.05 becomes 0.1.
        if (baseScale>1.0f) baseScale=1.0f;
        if (baseScale<0.1f) baseScale=0.1f;
        currentScale = baseScale;

        // colors
        icol = parseIntArray(getParameter("mainbg"));
        mainBackground = new Color(icol[0],icol[1],icol[2]);
        icol = parseIntArray(getParameter("mainfg"));
        mainForeground = new Color(icol[0],icol[1],icol[2]);
        icol = parseIntArray(getParameter("butbg"));
        buttonBackground = new Color(icol[0],icol[1],icol[2]);
        icol = parseIntArray(getParameter("butfg"));
        buttonForeground = new Color(icol[0],icol[1],icol[2]);
        icol = parseIntArray(getParameter("bgcolor"));
        bgRed = icol[0];
        bgGreen = icol[1];
        bgBlue = icol[2];

        // speed
        frameDelay = new Integer(getParameter("delay")).intValue();

        // construct 3D view canvas
        sceneView = new Scene3DView(viewWidth,viewHeight);

        // select box for data files
        fileChoice.setForeground(mainForeground);
        fileChoice.setBackground(mainBackground);
        fileChoice.setSize(viewWidth,20);
        // Index 0 matches the file loaded next, keeping list and model in step.
        fileChoice.select(0);

        // load first data file
        loadDataFile(0);

        // load image containing control buttons
        loadImage("ThreeDimView_b1.gif");
        PixelBuffer buf = new PixelBuffer(image,imageWidth,imageHeight);
        wireframeButton = new HoverButton(buf,50,6,"wireframe",1,15);

        loadImage("ThreeDimView_b2.gif");
        buf = new PixelBuffer(image,imageWidth,imageHeight);
        hiddenLineButton = new HoverButton(buf,50,6,"hidden-line",1,15);

        loadImage("ThreeDimView_b3.gif");
        buf = new PixelBuffer(image,imageWidth,imageHeight);
        shadedButton = new HoverButton(buf,50,6,"shaded",1,15);

        // All ten text buttons share size, font and colors; setBackgroundColor paints their
        // corners in the panel color so the rounded shape shows.
        plusXButton= new ButtonCanvas(40,20," +X ", "Helvetica",10,
                                      buttonBackground,buttonForeground);
        plusXButton.setBackgroundColor(mainBackground);

        minusXButton= new ButtonCanvas(40,20," -X ", "Helvetica",10,
                                      buttonBackground,buttonForeground);
        minusXButton.setBackgroundColor(mainBackground);

        plusYButton= new ButtonCanvas(40,20," +Y ", "Helvetica",10,
                                      buttonBackground,buttonForeground);
        plusYButton.setBackgroundColor(mainBackground);
        minusYButton= new ButtonCanvas(40,20," -Y ", "Helvetica",10,
                                      buttonBackground,buttonForeground);
        minusYButton.setBackgroundColor(mainBackground);

        plusZButton= new ButtonCanvas(40,20," +Z ", "Helvetica",10,
                                      buttonBackground,buttonForeground);
        plusZButton.setBackgroundColor(mainBackground);
        minusZButton= new ButtonCanvas(40,20," -Z ", "Helvetica",10,
                                      buttonBackground,buttonForeground);
        minusZButton.setBackgroundColor(mainBackground);

        plusSizeButton = new ButtonCanvas(40,20," +Size ", "Helvetica",10,
                                          buttonBackground,buttonForeground);
        plusSizeButton.setBackgroundColor(mainBackground);
        minusSizeButton = new ButtonCanvas(40,20," -Size ", "Helvetica",10,
                                           buttonBackground,buttonForeground);
        minusSizeButton.setBackgroundColor(mainBackground);

        stopButton = new ButtonCanvas(40,20," Stop ", "Helvetica",10,
                                      buttonBackground,buttonForeground);
        stopButton.setBackgroundColor(mainBackground);
        resetButton = new ButtonCanvas(40,20," Reset ", "Helvetica",10,
                                       buttonBackground,buttonForeground);
        resetButton.setBackgroundColor(mainBackground);

        // arrangement on the applet panel
        setBackground(mainBackground);
        setForeground(mainForeground);
        GridBagLayout gbag = new GridBagLayout();
        setLayout(gbag);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        // REMAINDER ends the row after each component, so the three panels stack vertically in the
        // order added: mode row, scene, buttons.
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.anchor = GridBagConstraints.CENTER;

        Panel scenePanel = new Panel();
        scenePanel.add(sceneView);
        Panel modePanel = new Panel();
        modePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        modePanel.add(shadedButton);
        modePanel.add(hiddenLineButton);
        modePanel.add(wireframeButton);
        modePanel.add(fileChoice);
        Panel buttonPanel = new Panel();
        // Filled row by row: the plus buttons and Stop on top, the minus buttons and Reset below,
        // so each minus button sits under its plus button.
        buttonPanel.setLayout(new GridLayout(2,5));
        buttonPanel.add(plusXButton);
        buttonPanel.add(plusYButton);
        buttonPanel.add(plusZButton);
        buttonPanel.add(plusSizeButton);
        buttonPanel.add(stopButton);
        buttonPanel.add(minusXButton);
        buttonPanel.add(minusYButton);
        buttonPanel.add(minusZButton);
        buttonPanel.add(minusSizeButton);
        buttonPanel.add(resetButton);
        buttonPanel.repaint();

        gbag.setConstraints(modePanel, c);
        add(modePanel);

        gbag.setConstraints(scenePanel, c);
        add(scenePanel);

        gbag.setConstraints(buttonPanel, c);
        add(buttonPanel);

        resize(width,height);
        // Blank status when registered, a notice otherwise; loadDataFile repeats the same choice
        // after each load.
        if (registered==true)
            showStatus("");
        else
            showStatus("ThreeDimView (C) applet-vendor.example 2006");
        return;

    } // end init()

    /**
     * File layout: one ignored header line, then the initial X Y Z angles in degrees, then the
     * shade weight in percent, then "colors vertices edges faces" counts. After that come that many
     * record lines per section, in that order. Each record's first field is skipped. An edge color
     * is an optional 4th field and a face color an optional 5th; both default to 0. A section with
     * count 0 keeps the previous file's array, but the view is given a count of 0.
     */
    private void loadDataFile(int iFile)
    {
        String line;
        int i;
        DataInputStream dtInp=null;
        String filename=dataFiles[iFile].trim();
	int intFields[];
	float floatFields[];

        showStatus("Reading ThreeDimView data file "+dataFiles[iFile]+"...");
        try
            {
                URL theURL;
                // A location starting with "http" in any letter case is used as an absolute URL;
                // anything else is resolved against the page's address.
                if (dataFiles[iFile].toUpperCase().startsWith("HTTP"))
                    theURL = new URL(filename);
                else
                    theURL = new URL(getDocumentBase(),dataFiles[iFile]);
                dtInp = new DataInputStream(theURL.openStream());
            }
        catch (Exception e)
            {
                showStatus("[Error]: Exception: "+e+" File = "+filename);
                // On failure the animation thread is stopped and the view keeps the previous
                // model, counts and angles.
                stop();
                return;
            }

        try
            {
                // The header line is read and discarded.
                line = dtInp.readLine();
                intFields = parseIntArray(dtInp.readLine());
                initialAngleX=intFields[0];
                initialAngleY=intFields[1];
                initialAngleZ=intFields[2];
                intFields = parseIntArray(dtInp.readLine());
                // Percent to fraction: 80 becomes 0.8.
                shadeWeight = intFields[0]/100.0f;

                intFields = parseIntArray(dtInp.readLine());
                colorCount = intFields[0];
                vertexCount = intFields[1];
                edgeCount = intFields[2];
                faceCount = intFields[3];
                if (colorCount>0)
                    {
                        // For every record the first field is skipped; a word there parses to an
                        // ignored 0, so a line like "c1 255 0 0" gives red 255, green 0, blue 0.
                        palette=null; palette=new int[colorCount][3];
                        for (i=0; i<colorCount; i++){
                            intFields = parseIntArray(dtInp.readLine());
                            palette[i][0]=intFields[1];
                            palette[i][1]=intFields[2];
                            palette[i][2]=intFields[3];
                        }
                    }

                if (vertexCount>0)
                    {
                        vertices=null; vertices = new float[vertexCount][3];
                        for (i=0; i<vertexCount; i++)
                            {
                                floatFields = parseFloatArray(dtInp.readLine());
                                vertices[i][0]=floatFields[1];
                                vertices[i][1]=floatFields[2];
                                vertices[i][2]=floatFields[3];
                            }
                    }
                if (edgeCount>0)
                    {
                        edges=null; edges = new int[edgeCount][2];
                        edgeColors=null; edgeColors = new int[edgeCount];
                        for (i=0; i<edgeCount; i++)
                            {
                                intFields = parseIntArray(dtInp.readLine());
                                edges[i][0]=intFields[1];
                                edges[i][1]=intFields[2];
                                // Length 3 means label, start and end only, so the color falls
                                // back to 0; "e4 2 7" gives edge 2-7 with color 0.
                                if (intFields.length>3)
                                    edgeColors[i]=intFields[3];
                                else
                                    edgeColors[i]=0;
                            }
                    }
                if (faceCount>0)
                    {
                        faces=null; faces = new int[faceCount][3];
                        faceColors=null; faceColors = new int[faceCount];
                        for (i=0; i<faceCount; i++)
                            {
                                intFields = parseIntArray(dtInp.readLine());
                                faces[i][0]=intFields[1];
                                faces[i][1]=intFields[2];
                                faces[i][2]=intFields[3];
                                if (intFields.length>4)
                                    faceColors[i]=intFields[4];
                                else
                                    faceColors[i]=0;
                            }
                    }
            }
        catch (IOException e)
            {
                // Parsing stops at the read error, and the code still goes on to computeBounds
                // with whatever counts and arrays were set by then.
                showStatus("[Error]: Exception: "+e+" File: "+filename);
            }
        finally
            {
                // dtInp is non-null here because a failed open returned earlier.
                try { dtInp.close(); } catch (IOException e) {}
            }

        if (registered==true)
            showStatus("");
        else
            showStatus("ThreeDimView (C) applet-vendor.example 2006");

        // computeBounds runs first so the view already holds the new counts and arrays when
        // allocateProjected and resetRotation are called.
        computeBounds();
        sceneView.allocateProjected();
        sceneView.resetRotation();
        // Degrees to radians with pi as 3.14159: 90 gives about 1.5708. The view keeps these
        // angles, and Reset reapplies them.
        sceneView.angleX=initialAngleX*3.14159/180.0;
        sceneView.angleY=initialAngleY*3.14159/180.0;
        sceneView.angleZ=initialAngleZ*3.14159/180.0;
        // The initial orientation is applied one axis at a time, X, then Y, then Z. Rotations do
        // not commute, so changing this order changes the starting pose.
        // Each turns in direction 1, whatever direction a rotate button chose before.
        sceneView.rotationSign=1;
        sceneView.axis=0;
        sceneView.angle=sceneView.angleX;
        sceneView.applyRotation();
        sceneView.axis=1;
        sceneView.angle=sceneView.angleY;
        sceneView.applyRotation();
        sceneView.axis=2;
        sceneView.angle=sceneView.angleZ;
        sceneView.applyRotation();
        // After the setup turns, angle becomes the per-step increment: an angleStep of 5 gives
        // about 0.0873 radians.
        sceneView.angle=angleStep*3.14159/180.0;
        sceneView.renderMode=displayMode;
        // When registered the watermark is switched off.
        sceneView.watermarkDisabled=registered;
        if (spinEnabled==0)
            sceneView.animating=false;
        else
            sceneView.animating=true;
        sceneView.repaint();
    }


    /* Decodes the registration code with the seed phrase ... */
    private String transformCode(String code,String seedPhrase)
    {
        int iCode=0, iPass=0,itot12=0;
        int iSeed=0;
        String secretCode="";
        int keysize=seedPhrase.length();
        char chr,chrTest;
        String supcode=code.toUpperCase();
        String secretKey=seedPhrase.toUpperCase();
        for (int i=0; i<supcode.length(); i++)
            {
                // Each code character is paired with the seed character at the same position; the
                // seed value counts digits as 0..9 and letters as 10..35.
                chr=secretKey.charAt(iSeed);
                if (chr>='0' && chr<='9')
                    itot12=chr-'0';
                else if (chr>='A' && chr<='Z')
                    itot12=chr-'A'+10;
                iCode=0;
                // Searches for the shift whose sum with the seed value, mod 36, names the code
                // character; seed value 11 and code character '3' stop at iCode 28, since
                // (28+11)%36 = 3.
                while(true)
                    {
                        if ((iCode+itot12)%36<10)
                            chrTest=(char)('0'+(iCode+itot12)%36);
                        else
                            chrTest=(char)('A'+(iCode+itot12)%36-10);
                        if (supcode.charAt(i)==chrTest)
                            break;
                        iCode++;
                    }
                // The shift is written as a base-36 digit, so 28 becomes 'S'.
                if (iCode<10)
                    secretCode+=""+iCode;
                else
                    secretCode+=(char)('A'+iCode-10);
                // Positions past the seed's length wrap back to its first character.
                iSeed=(iSeed+1)%keysize;
            }
        return secretCode;
    }

    /* Checksum: Assumes uppercase string ... */
    private int checksumDigits(String code,int iCount)
    {
        int iDig,iCode=0,nDig=0;
        // Walks from the last character backwards, adding 0..9 for digits and 10..35 for uppercase
        // letters and skipping anything else, until iCount characters are counted or the start is
        // reached. Example: "AB.1" with iCount 2 adds '1' as 1, skips '.', adds 'B' as 11, and
        // returns 12.
        int iPtr=code.length()-1;
        while (iPtr>=0)
            {
                // Lowercase letters are skipped, so callers pass uppercase text.
                if (code.charAt(iPtr)>='A' && code.charAt(iPtr)<='Z')
                    {
                        iDig=(int)(code.charAt(iPtr))-'A'+10;
                        iCode+=iDig;
                        nDig++;
                    }
                else if (code.charAt(iPtr)>='0' && code.charAt(iPtr)<='9')
                    {
                        iDig=(int)(code.charAt(iPtr))-'0';
                        iCode+=iDig;
                        nDig++;
                    }
                if (nDig>=iCount)
                    break;
                iPtr--;
            }
        return iCode;
    }


    private void checkRegistration()
    {
        String user="";
        String regCode=getParameter("regcode").trim();
        int iChkCode=0;
        int iCheck,iCheckCode,iTestCode,iRandom,iCode;
        String seedPhrase="ThreeDimView";
        // Uppercased to suit checksumDigits, which counts only uppercase letters.
        String hostName=getDocumentBase().getHost().toUpperCase();

        // Three checks are tried in order and the first that passes sets registered: a match with
        // user, a checksum of the host name alone, or a 20-character code validated below.
        if (user.length()>5 && user.compareTo(regCode)==0)
            {
                registered=true;
            }
        /* check whether code corresponds to current URL */
        else if (checksumDigits(hostName,12)==230)
            {
                registered=true;
            }
        else if (regCode.length() == 20)
            {
                regCode=transformCode(regCode,seedPhrase); // extract alphanumeric code
                iCheckCode=0;

                // The decoded code is read as decimal fields at fixed positions; the first two
                // digits give how many trailing alphanumeric host-name characters the checksum
                // covers, and the result must agree with the other fields for registered to be
                // set.
                iCheck  = (new Integer(regCode.substring(0,2))).intValue();
                iTestCode=(new Integer(regCode.substring(2,5))).intValue();
                iRandom = (new Integer(regCode.substring(5,7))).intValue();
                iCode   = (new Integer(regCode.substring(7,10))).intValue();
                iChkCode= (new Integer(regCode.substring(10,16))).intValue();
                iRandom = (new Integer(regCode.substring(16,20))).intValue();
                // checksum of the last iCheck alphanumeric digits (0..9,A..Z) of the host name
                if (hostName.length()>0)
                    iCheckCode=checksumDigits(hostName,iCheck);
                else
                    iRandom=4444;

                // check whether code is valid
                if (974==iCode && iRandom==((iCheckCode*iCode+4444)%10000))
                    registered=true;
            }

        System.out.println("proginfo: "+hostName+" "+regCode);
        return;

    }


    /**
     * Blocks the calling thread, polling every 20 ms until both dimensions are known or the image
     * fails to load. getWidth and getHeight return -1 until then, and stay -1 on a failure.
     */
    public final void loadImage(String imgName)
    {
        showStatus("Reading image '"+imgName+"'...");
        image=null;
        image=getImage(getDocumentBase(), imgName);
        imageHeight=-1;
        imageWidth=-1;

        // If loading fails both sizes stay -1, and init still builds a PixelBuffer from them.
        while ((imageWidth<0||imageHeight<0) && (checkImage(image,this)&(ERROR|ABORT))==0)
            {
                imageWidth=image.getWidth(this);
                imageHeight=image.getHeight(this);
                try
                {
                    Thread.sleep(20);
                }
                catch (Exception e)
                    {}
            }

        showStatus("Image "+imgName+" ("+imageWidth+"x"+imageHeight+") ready");
    }


    final String[] splitFields(String line)
    {
        int i=0;
        StringTokenizer st;

        // Text from the first '#' on is dropped as a comment. Example: "Cube | cube.dat # demo"
        // gives {"Cube", "cube.dat"}.
        if ((i=line.indexOf("#"))>-1)
            line=line.substring(0,i);
        line=line.trim();
        // StringTokenizer skips empty tokens, so "a||b" gives two fields, not three.
        st = new StringTokenizer(line,"|");
        String fields[] = new String[st.countTokens()];
        for (i=0;i<fields.length;i++) {
            fields[i] = st.nextToken().trim();
        }
        return fields;
    }



    final int[] parseIntArray(String line)
    {
        int i=0;
        StringTokenizer st;

        // Same '#' comment rule as splitFields; fields are split on spaces only, and runs of
        // spaces collapse.
        if ((i=line.indexOf("#"))>-1)
            line=line.substring(0,i);
        line=line.trim();
        st = new StringTokenizer(line," ");
        int iArray[] = new int[st.countTokens()];
        for (i=0;i<iArray.length;i++)
            {
                String token = st.nextToken();
                // A token starting with a letter leaves its slot at 0 instead of failing, which is
                // how the record label in the data files is skipped; "v3 1 2" gives {0, 1, 2}.
                char ch=token.charAt(0);
                if (Character.isLetter(ch))
                    continue;
                iArray[i] = (Integer.parseInt(token));
            }
        return iArray;
    }


    final float[] parseFloatArray(String line)
    {
        int i=0;
        StringTokenizer st;

        if ((i=line.indexOf("#"))>-1)
            line=line.substring(0,i);
        line=line.trim();
        st = new StringTokenizer(line," ");
        float fArray[] = new float[st.countTokens()];
        for (i=0;i<fArray.length;i++)
            {
                String token = st.nextToken();
                // Letter-led tokens give 0.0 as in parseIntArray; other tokens go through Float,
                // so "1.5e2" gives 150.0.
                char ch=token.charAt(0);
                if (Character.isLetter(ch))
                    continue;
                fArray[i] = (new Float(token)).floatValue();
            }
        return fArray;
    }




    public final void start()
    {
        // At most one animation thread exists at a time; a second start while it runs does
        // nothing.
        if (animThread == null)
            {
                animThread = new Thread(this);
                animThread.start();
            }
    }

    public final void stop()
    {
        if (animThread != null && animThread.isAlive())
            animThread.stop();
        // Clearing the field also ends run's loop, which keeps going only while it is the current
        // animation thread.
        animThread = null;
    }

    public final void run()
    {
        int ct=0;

        System.gc();

        // Stop, or a newer thread stored in animThread, ends this loop at its next check.
        while (Thread.currentThread() == animThread)
            {
                // Requests a garbage collection about every 1000 passes, roughly every 200 seconds
                // at the default 200 ms delay.
                if (ct++ > 1000)
                    {
                        ct=0;
                        System.gc();
                    }
                // While stopped, no frames are requested here; button actions still repaint the
                // view directly.
                if (sceneView.animating==true)
                    sceneView.repaint();
                try
                {
                    Thread.sleep(frameDelay);
                }
                catch (Exception e)
                    {}
                if (registered==false)
                    {
                        Date dt=new Date();
                        // When unregistered, the browser is asked to show a page during the first
                        // two seconds of every minute divisible by five; at a 200 ms delay that
                        // window spans about ten loop passes, each of which asks again.
                        if ((dt.getMinutes()%5==0) && (dt.getSeconds()<2))
                            {
                                try {
                                    URL url = new URL(getDocumentBase(),
				                      "http://www.applet-vendor.example/cgi-bin/unregistered.cgi?p=ThreeDimView");
                                    AppletContext ac = getAppletContext();
                                    ac.showDocument(url);
                                }
                                catch (Exception nn)
                                    {
                                        nn.printStackTrace();
                                    }
                            }
                    }

            }
    }


    public final void update(Graphics g)
    {
        paint(g);
    }

    public final void paint(Graphics g)
    {
        g.setColor(mainBackground);
        // Draws a four-pixel bevel inset from the applet edge: the two outer rectangles raised and
        // the two inner ones sunken, each one pixel further in and two pixels smaller, so i=2
        // draws at (2,2) with size width-5 by height-5.
        for (int i=0;i<4;i++)
            {
                if (i<2)
                    g.draw3DRect(i,i,width-1-i*2,height-1-i*2,true);
                else
                    g.draw3DRect(i,i,width-1-i*2,height-1-i*2,false);
            }
    }



    final void computeBounds()
    {
        int i;

        minZ = 100000.0f;
        minY = 100000.0f;
        minX = 100000.0f;
        maxZ = -100000.0f;
        maxY = -100000.0f;
        maxX = -100000.0f;
        for (i=0; i<vertexCount; i++)
            {
                if (vertices[i][0]<minX) minX=vertices[i][0];
                if (vertices[i][0]>maxX) maxX=vertices[i][0];
                if (vertices[i][1]<minY) minY=vertices[i][1];
                if (vertices[i][1]>maxY) maxY=vertices[i][1];
                if (vertices[i][2]<minZ) minZ=vertices[i][2];
                if (vertices[i][2]>maxZ) maxZ=vertices[i][2];
            }

        // Example: x from -1 to 3, y from 0 to 2 and z from 0 to 1 give extent 4 and centre (1, 1,
        // 0.5).
        extent=maxX-minX;
        if (maxY-minY>extent) extent=maxY-minY;
        if (maxZ-minZ>extent) extent=maxZ-minZ;

        sceneView.shadeWeight=shadeWeight;
        // For example, a shadeWeight of 0.8 gives 0.2.
        sceneView.shadeBlend=1.0f-shadeWeight;
        sceneView.vertexCount=vertexCount;
        // The view gets the same array objects, not copies, so arrays replaced by loadDataFile
        // reach the view only at the next computeBounds.
        sceneView.sourcePoints=vertices;
        sceneView.edgeCount=edgeCount;
        sceneView.edgeIndices=edges;
        sceneView.faceCount=faceCount;
        sceneView.faceIndices=faces;
        sceneView.palette=palette;
        sceneView.faceColorIndex=faceColors;
        sceneView.edgeColorIndex=edgeColors;

        // The view receives the bounding-box centre and the middle of the scene area.
        sceneView.centerX=(maxX+minX)/2.0f;
        sceneView.centerY=(maxY+minY)/2.0f;
        sceneView.centerZ=(maxZ+minZ)/2.0f;

        sceneView.offsetX = viewWidth/2;
        sceneView.offsetY = viewHeight/2;
        // Only viewWidth sets the fit: baseScale 0.7, viewWidth 360 and extent 4 give a scale of
        // 63.
        sceneView.scale = (baseScale*viewWidth)/extent;
        sceneView.bgRed = bgRed;
        sceneView.bgGreen = bgGreen;
        sceneView.bgBlue = bgBlue;
    }



    public final Dimension preferredSize()
    {
        return new Dimension(width,height);
    }


    public final boolean action(Event evt,Object arg)
    {
        // Repaints the applet's own frame on every event.
        repaint();
        // ButtonCanvas.mouseUp passes its own mouse event up the parent chain, so evt.target is
        // the button that was clicked.
        if (evt.target==plusXButton)
            {
                // Axis numbers 0, 1 and 2 stand for X, Y and Z, matching the setup rotations in
                // loadDataFile.
                sceneView.axis=0;
                sceneView.rotationSign=1;
                sceneView.animating=true;
                sceneView.repaint();
            }
        else if (evt.target==minusXButton)
            {
                sceneView.axis=0;
                sceneView.rotationSign=-1;
                sceneView.animating=true;
                sceneView.repaint();
            }
        else if (evt.target==plusYButton)
            {
                sceneView.axis=1;
                sceneView.rotationSign=1;
                sceneView.animating=true;
                sceneView.repaint();
            }
        else if (evt.target==minusYButton)
            {
                sceneView.axis=1;
                sceneView.rotationSign=-1;
                sceneView.animating=true;
                sceneView.repaint();
            }
        else if (evt.target==plusZButton)
            {
                // The Z pair uses the opposite signs from X and Y: +Z sets -1 and -Z sets 1.
                sceneView.axis=2;
                sceneView.rotationSign=-1;
                sceneView.animating=true;
                sceneView.repaint();
            }
        else if (evt.target==minusZButton)
            {
                sceneView.axis=2;
                sceneView.rotationSign=1;
                sceneView.animating=true;
                sceneView.repaint();
            }
        else if (evt.target==plusSizeButton)
            {
                // No upper limit; from 0.7, one click gives 0.8 and a scale of
                // 0.8*viewWidth/extent.
                currentScale+=0.1f;
                sceneView.scale = (currentScale*viewWidth)/extent;
                sceneView.repaint();
            }
        else if (evt.target==minusSizeButton)
            {
                currentScale-=0.1f;
                // A step that reaches zero or below is replaced by 0.01, keeping the scale
                // positive.
                if (currentScale<=0)
                    currentScale=0.01f;
                sceneView.scale = (currentScale*viewWidth)/extent;
                sceneView.repaint();
            }
        else if (evt.target==stopButton)
            {
                sceneView.animating=false;
            }
        else if (evt.target==resetButton)
            {
                // Rebuilds the view like a load without rereading the file: bounds and scale back
                // to baseScale, the stored initial angles reapplied X, then Y, then Z, and
                // animation left off whatever spinEnabled says.
                computeBounds();
                sceneView.resetRotation();
                sceneView.scale = (baseScale*viewWidth)/extent;
                currentScale = baseScale;
                sceneView.rotationSign=1;
                sceneView.axis=0;
                sceneView.angle=sceneView.angleX;
                sceneView.applyRotation();
                sceneView.axis=1;
                sceneView.angle=sceneView.angleY;
                sceneView.applyRotation();
                sceneView.axis=2;
                sceneView.angle=sceneView.angleZ;
                sceneView.applyRotation();
                sceneView.angle=angleStep*3.14159/180.0;
                sceneView.animating=false;
                sceneView.repaint();
            }
        else if (evt.target==wireframeButton)
            {
                // renderMode 0 is chosen by the wireframe button, 1 by shaded and 2 by
                // hidden-line.
                sceneView.renderMode=0;
                sceneView.repaint();
            }
        else if (evt.target==shadedButton)
            {
                sceneView.renderMode=1;
                sceneView.repaint();
            }
        else if (evt.target==hiddenLineButton)
            {
                sceneView.renderMode=2;
                sceneView.repaint();
            }
        else if (evt.target==fileChoice)
            {
                // The reload sets the view's scale from baseScale through computeBounds, while
                // currentScale keeps its last value.
                selectedFile = fileChoice.getSelectedIndex();
                loadDataFile(selectedFile);
            }
        // Always returns true, which also ends ButtonCanvas's search up the parent chain at this
        // applet.
        return true;
    }



}
