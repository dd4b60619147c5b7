package local.fila.weixiaoguo.network;

import java.util.Locale;

final class ShortPairingCode {
    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    static String normalize(String raw) {
        // Input is uppercased and stripped of whitespace and hyphens; null becomes empty and fails
        // the length check.
        String text = raw == null ? "" : raw.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        if (text.length() != 8 && text.length() != 10) {
            throw new IllegalArgumentException("请输入工作台生成的绑定码");
        }
        for (int i = 0; i < text.length(); i++) {
            if (ALPHABET.indexOf(text.charAt(i)) < 0) {
                throw new IllegalArgumentException("绑定码有误，请检查字母和数字");
            }
        }
        return text;
    }

    // Decodes the base-32 code into a private IPv4 address of the workstation:
    // 8 characters carry the host part of 192.168.0.0/16, 10 characters carry a
    // mode in the top bits selecting 10.0.0.0/8 or 172.16.0.0/12.
    static String server(String raw) {
        String code = normalize(raw);
        long bits = 0;
        for (int i = 0; i < code.length(); i++) {
            // Each symbol adds 5 bits, giving 40 bits for 8 characters and 50 for 10.
            bits = (bits << 5) | ALPHABET.indexOf(code.charAt(i));
        }
        long address;
        if (code.length() == 8) {
            // The top 16 of 40 bits form the last two octets and the low 24 are unused: "32222222"
            // ('3' is index 1) gives 1<<35, which shifts to 2048, so the address is 192.168.8.0.
            address = (192L << 24) | (168L << 16) | (bits >>> 24);
        } else {
            // The top 2 of 50 bits select the mode, and modes 0 and 3 are rejected.
            long mode = bits >>> 48;
            if (mode == 1) {
                address = (10L << 24) | ((bits >>> 24) & 0xffffffL);
            } else if (mode == 2) {
                // The 20 host bits are ORed over 172.16, so the second octet ranges from 16
                // through 31.
                address = (172L << 24) | (16L << 16) | ((bits >>> 28) & 0xfffffL);
            } else {
                throw new IllegalArgumentException("绑定码格式无效，请在电脑重新生成");
            }
        }
        return "https://"
                + ((address >>> 24) & 255) + "." + ((address >>> 16) & 255) + "."
                + ((address >>> 8) & 255) + "." + (address & 255) + ":" + BindingStore.DEFAULT_PORT;
    }
}
