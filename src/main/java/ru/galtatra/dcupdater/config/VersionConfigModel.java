package ru.galtatra.dcupdater.config;

import java.io.InputStream;

import ru.galtatra.util.Utils;
import ru.galtatra.xml.Config;

/**
 * The update server's version file: {@code <ROOT><VERSION>…</VERSION><PATH>…</PATH></ROOT>}.
 */
public class VersionConfigModel {
    public String Version;
    public String Path;

    /**
     * @param input the version file; the caller closes it
     * @return the model, or null when the stream holds no version
     */
    public static VersionConfigModel parse(InputStream input) {
        Config config = new Config(input);
        if (Utils.isNullOrEmpty(config.getParam("VERSION"))) {
            return null;
        }
        VersionConfigModel model = new VersionConfigModel();
        model.Version = config.getParam("VERSION");
        model.Path = config.getParam("PATH");
        return model;
    }
}
