/*
 * PlaceholderAssets: writes the app's placeholder assets (the real art, sounds and texts are not part
 * of this project). It draws plain solid shapes, computes short sine tones and writes a plain help page
 * and one line per game description; nothing is fetched or copied from outside. Each file is encrypted
 * with the app's own billing.StreamCrypto under the salt the loading code derives from its name
 * (AssetLoader.loadBitmap: "<name>.ecr"; AssetLoader.loadText: "<folder>/<name>.ecr"; SoundEffects:
 * "snd_<name>.ecr"), so the given loading code reads it unchanged. The key is derived as the app derives
 * it at run time under Robolectric (and on a device): with BouncyCastle's PBEWITHSHAAND256BITAES-CBC-BC
 * key factory, whose provider this tool registers itself. The two stylesheets of the help page stay
 * plain: the WebView loads them by URL. Every encrypted file is read back with a fresh StreamCrypto and
 * compared, and every PNG is decoded again.
 *
 * The folder names IMG_PATH, TEXT_PATH and HELP_PATH and the name LAUNCH_TITLE must equal the string
 * resources imgPath, textPath, helpPath and launchTtlImage.
 *
 * Run from the project folder, after the project compiles:
 *   mvn -B -o test-compile
 *   java -Djava.awt.headless=true -cp target/classes:target/test-classes:$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar:$HOME/.m2/repository/org/jetbrains/kotlin/kotlin-stdlib/2.2.10/kotlin-stdlib-2.2.10.jar tools.PlaceholderAssets src/main/assets
 */
package tools;

import billing.StreamCrypto;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.imageio.ImageIO;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class PlaceholderAssets {
    static final String DATA = "data";
    static final String IMG_PATH = "img";
    static final String TEXT_PATH = "text";
    static final String HELP_PATH = "help";
    static final String LAUNCH_TITLE = "launch_title";

    /** Names UiHelper.createCtrlButtons loads as button icons, with the word drawn on each. */
    static final String[][] ICONS = {
        {"play", "Play"}, {"demo", "Demo"}, {"info", "Help"}, {"summary", "Stats"},
        {"more_games", "More"}, {"puzzle_style", "Style"}, {"settings", "Settings"},
        {"grids", "Grids"}, {"consistency", "Check"}, {"accuracy", "Accuracy"}, {"giveup", "Give up"},
        {"clear", "Clear"}, {"again", "Again"}, {"solve", "Solve"}
    };

    /** SoundEffects.Tone asset names, each with its own pitch in Hz. */
    static final Object[][] TONES = {
        {"in1", 523.25}, {"in2", 587.33}, {"in3", 659.26},
        {"out1", 392.00}, {"out2", 349.23}, {"out3", 329.63},
        {"digit1", 783.99}, {"digit2", 880.00}, {"grids", 440.00},
        {"up", 987.77}, {"down", 293.66}, {"demo", 698.46}, {"end_demo", 622.25},
        {"won", 1046.50}, {"pb", 1174.66}, {"lost1", 261.63}, {"lost2", 246.94}, {"error", 196.00}
    };

    /** MoreGamesActivity's items: description name, preview name, preview folder. */
    static final String[][] GAMES = {
        {"dscr_lotus", "pv_lotus", IMG_PATH}, {"dscr_dodo", "pv_dodo", IMG_PATH},
        {"dscr_ks", "pv_ks", IMG_PATH}, {"dscr_fhp", "pv_fhp", IMG_PATH},
        {"dscr_luv", "pv_luv", DATA}
    };

    static File root;
    static long total;

    public static void main(String[] args) throws Exception {
        root = new File(args.length > 0 ? args[0] : "src/main/assets");
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // Without this key factory StreamCrypto falls back to a key the app does not use at run time.
        SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");

        // Control button backgrounds: alpha masks that UiHelper.createStateDrawable tints by multiplying.
        image(DATA, "ctrl_btn_rlsd", roundSquare(48, new Color(255, 255, 255)));
        image(DATA, "ctrl_btn_prsd", roundSquare(48, new Color(150, 150, 150)));
        image(DATA, "ctrl_btn_dsbl", roundSquare(48, new Color(255, 255, 255, 80)));

        for (int i = 0; i < ICONS.length; i++) {
            Color colour = Color.getHSBColor(i / (float) ICONS.length, 0.75f, 0.65f);
            image(DATA, ICONS[i][0], pill(96, 48, colour, ICONS[i][1]));
        }

        image(DATA, "tick_on", tick(48, true));
        image(DATA, "tick_off", tick(48, false));

        image(DATA, "launch_logo", circle(96, new Color(31, 78, 140)));
        image(DATA, "launch_app", roundSquare(96, new Color(200, 90, 40)));
        image(DATA, LAUNCH_TITLE, pill(192, 48, new Color(50, 60, 70), "Sudoku"));
        // Tinted by multiplying with the dark accent colour, so it is white.
        image(DATA, "pc_game", circle(96, Color.WHITE));
        // Tiled and tinted by multiplying with the light accent colour, so it is nearly white.
        image(DATA, "info_bkgr", tile(32));

        Color[] previewColours = {
            new Color(200, 60, 140), new Color(130, 90, 50), new Color(40, 90, 200),
            new Color(40, 150, 70), new Color(230, 140, 20)
        };
        for (int i = 0; i < GAMES.length; i++) {
            image(GAMES[i][2], GAMES[i][1], preview(96, i, previewColours[i]));
            text(TEXT_PATH, GAMES[i][0], "Placeholder description of another game ("
                + GAMES[i][0].substring(5) + ").");
        }

        for (Object[] tone : TONES) {
            String name = "snd_" + tone[0] + ".ecr";
            write(new File(new File(root, DATA), name), salt(name), wav((Double) tone[1], 0.15, 11025));
        }

        text(HELP_PATH, "help", HELP);
        plain(HELP_PATH, "style.css", "body { font-family: sans-serif; font-size: 16px; color: #202020; margin: 12px; }\n"
            + "h1 { font-size: 22px; } h2 { font-size: 18px; } a { color: #1040a0; }\n");
        plain(HELP_PATH, "styleTablet.css", "body { font-family: sans-serif; font-size: 22px; color: #202020; margin: 24px; }\n"
            + "h1 { font-size: 30px; } h2 { font-size: 25px; } a { color: #1040a0; }\n");

        System.out.println("total " + total + " bytes");
    }

    static final String HELP = "<!DOCTYPE html>\n"
        + "<html><head><meta charset=\"utf-8\">\n"
        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
        + "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\">\n"
        + "<title>Help</title></head>\n"
        + "<body>\n"
        + "<h1>How to play</h1>\n"
        + "<p>Fill the grid so that every row, every column and every box holds each digit exactly once."
        + " Puzzles come in two sizes, 9&times;9 and 6&times;6, and five difficulties.</p>\n"
        + "<h2>Playing</h2>\n"
        + "<p>Pick a cell, then pick a digit. Keep candidate digits in a cell's mask while you think."
        + " Layers let you try a guess and step back to where you were.</p>\n"
        + "<h2>Hints</h2>\n"
        + "<p>Grids, Check (consistency) and Accuracy help you when you are stuck; each costs points.</p>\n"
        + "<h2>Demo and statistics</h2>\n"
        + "<p>The demo shows a solver working on a new puzzle or on one you type in."
        + " The statistics keep your results for each size and difficulty.</p>\n"
        + "<h2>Contact</h2>\n"
        + "<p>Questions or problems? <a href=\"javascript:Me.mailMe()\">Write to us</a>.</p>\n"
        + "</body></html>\n";

    /** The salt the app derives from a name: its UTF-8 bytes reversed, then the bytes themselves. */
    static byte[] salt(String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] salt = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            salt[i] = bytes[bytes.length - 1 - i];
        }
        System.arraycopy(bytes, 0, salt, bytes.length, bytes.length);
        return salt;
    }

    /** A bitmap as AssetLoader.loadBitmap reads it: folder/name.ecr, salted with name.ecr. */
    static void image(String folder, String name, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] bytes = png.toByteArray();
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(bytes));
        if (back == null || back.getWidth() != image.getWidth() || back.getHeight() != image.getHeight()) {
            throw new IllegalStateException("PNG does not decode: " + name);
        }
        String fileName = name + ".ecr";
        write(new File(new File(root, folder), fileName), salt(fileName), bytes);
    }

    /** A text as AssetLoader.loadText reads it: folder/name.ecr, salted with that whole path. */
    static void text(String folder, String name, String text) throws IOException {
        String path = folder + "/" + name + ".ecr";
        write(new File(root, path), salt(path), text.getBytes(StandardCharsets.UTF_8));
    }

    static void plain(String folder, String name, String text) throws IOException {
        File file = new File(new File(root, folder), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        report(file);
    }

    static void write(File file, byte[] salt, byte[] plain) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new StreamCrypto(salt, null).encrypt(new FileOutputStream(file))) {
            out.write(plain);
        }
        byte[] back;
        try (InputStream in = new StreamCrypto(salt, null).decrypt(new FileInputStream(file))) {
            back = in.readAllBytes();
        }
        if (!Arrays.equals(plain, back)) {
            throw new IllegalStateException("Does not decrypt back: " + file);
        }
        report(file);
    }

    static void report(File file) {
        total += file.length();
        System.out.println(root.toPath().relativize(file.toPath()) + " " + file.length());
    }

    static Graphics2D graphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static BufferedImage roundSquare(int size, Color colour) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(colour);
        g.fillRoundRect(0, 0, size, size, size / 3, size / 3);
        g.dispose();
        return image;
    }

    static BufferedImage circle(int size, Color colour) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(colour);
        g.fillOval(0, 0, size, size);
        g.dispose();
        return image;
    }

    /** A rounded bar in the colour with the word in white, the font shrunk until the word fits. */
    static BufferedImage pill(int width, int height, Color colour, String word) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(colour);
        g.fillRoundRect(0, 0, width, height, height, height);
        g.setColor(Color.WHITE);
        int size = height * 2 / 3;
        FontMetrics metrics;
        do {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--));
            metrics = g.getFontMetrics();
        } while (metrics.stringWidth(word) > width - height / 2 && size > 6);
        g.drawString(word, (width - metrics.stringWidth(word)) / 2,
            (height - metrics.getAscent() - metrics.getDescent()) / 2 + metrics.getAscent());
        g.dispose();
        return image;
    }

    /** Checked: a green square with a white tick; unchecked: a pale grey square with a grey border. */
    static BufferedImage tick(int size, boolean on) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        int stroke = size / 8;
        if (on) {
            g.setColor(new Color(46, 125, 50));
            g.fillRoundRect(0, 0, size, size, size / 4, size / 4);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawPolyline(new int[] {size / 5, size * 2 / 5, size * 4 / 5},
                new int[] {size / 2, size * 7 / 10, size * 3 / 10}, 3);
        } else {
            g.setColor(new Color(225, 225, 225));
            g.fillRoundRect(0, 0, size, size, size / 4, size / 4);
            g.setColor(new Color(120, 120, 120));
            g.setStroke(new BasicStroke(stroke));
            g.drawRoundRect(stroke / 2, stroke / 2, size - stroke, size - stroke, size / 4, size / 4);
        }
        g.dispose();
        return image;
    }

    /** A nearly white tile with a pale square in one corner, so the tiling shows. */
    static BufferedImage tile(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(238, 238, 238));
        g.fillRect(0, 0, size / 2, size / 2);
        g.dispose();
        return image;
    }

    /** Each game's preview is its own shape: circle, rounded square, diamond, triangle, ellipse. */
    static BufferedImage preview(int size, int kind, Color colour) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(image);
        g.setColor(colour);
        switch (kind) {
            case 0:
                g.fillOval(0, 0, size, size);
                break;
            case 1:
                g.fillRoundRect(0, 0, size, size, size / 3, size / 3);
                break;
            case 2:
                g.fillPolygon(new Polygon(new int[] {size / 2, size, size / 2, 0},
                    new int[] {0, size / 2, size, size / 2}, 4));
                break;
            case 3:
                g.fillPolygon(new Polygon(new int[] {size / 2, size, 0}, new int[] {0, size, size}, 3));
                break;
            default:
                g.fillOval(0, size / 6, size, size * 2 / 3);
                break;
        }
        g.dispose();
        return image;
    }

    /** A sine tone as a 16-bit PCM mono WAV file, with 5 ms fades so it does not click. */
    static byte[] wav(double frequency, double seconds, int rate) {
        int samples = (int) (seconds * rate);
        int fade = rate / 200;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples * 2);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeInt(out, 16);
        writeShort(out, 1);
        writeShort(out, 1);
        writeInt(out, rate);
        writeInt(out, rate * 2);
        writeShort(out, 2);
        writeShort(out, 16);
        writeAscii(out, "data");
        writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) {
            double envelope = Math.min(1.0, Math.min(i, samples - 1 - i) / (double) fade);
            int value = (int) Math.round(0.5 * 32767 * envelope * Math.sin(2 * Math.PI * frequency * i / rate));
            writeShort(out, value);
        }
        return out.toByteArray();
    }

    static void writeAscii(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
