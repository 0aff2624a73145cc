package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the purchase screen (mode 12). The real class paid through the operator's SMS
 * billing; that is not rebuilt. This one shows the offer and always returns unpaid: both keys
 * clear canvas.hasTimer and go back to the caller's mode. Only pay() decides the result, and
 * nothing in the game overrides it.
 */
public class CommandMenu {
    private GameCanvas canvas;
    private byte returnMode;
    // {kind, price per message, messages}, or {8, score, 1} for the title menu's score entry.
    private short[] params;
    // What each kind buys.
    private static final String[] OFFERS = {"精灵能力", "复活", "连升两级", "双倍经验", "双倍金钱", "一万银", "开启存档", "无限背包礼包", "评分"};

    public CommandMenu(GameMIDlet midlet, GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** Opens the screen; the canvas comes back to returnMode when it closes. */
    public void begin(byte returnMode, short[] params) {
        this.returnMode = returnMode;
        this.params = params;
        canvas.mode = 12;
    }

    /** The outcome of a confirmed purchase: never paid in this build. */
    boolean pay(short[] params) {
        return false;
    }

    public void update() {
    }

    public void handleKey(int key) {
        if (key == 6 || key == 5 || key == 53) {
            close(pay(params));
        } else if (key == 7) {
            close(false);
        }
    }

    private void close(boolean paid) {
        canvas.hasTimer = paid;
        canvas.mode = returnMode;
    }

    public void paint(Graphics g) {
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        int line = g.getFont().getHeight() + 4;
        int kind = params[0];
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.drawString(kind >= 0 && kind < OFFERS.length ? OFFERS[kind] : "购买", w >> 1, 40, 17);
        if (kind == 8) {
            g.drawString(params[1] + "分", w >> 1, 40 + line, 17);
        } else {
            g.drawString("价格: " + params[1] * params[2] + "元", w >> 1, 40 + line, 17);
        }
        g.drawString("本版本不能付费", w >> 1, 40 + line * 3, 17);
        g.drawString("确定", 2, h - 2, 36);
        g.drawString("取消", w - 2, h - 2, 40);
    }
}
