// Stand-in for the handset's PNG decoder: handsets take a PNG whose palette was changed
// without its CRC (MMDMidlet.applySkyColor does that), the JDK's decoder refuses it. This
// launcher turns the JDK's CRC check off, then starts MicroEmulator (org.microemu.app.Main)
// with the arguments it was given. Needs --add-exports java.desktop/sun.awt.image=ALL-UNNAMED.
public class Launcher
{
    public static void main(String[] args) throws Exception
    {
        sun.awt.image.PNGImageDecoder.setCheckCRC(false);
        org.microemu.app.Main.main(args);
    }
}
