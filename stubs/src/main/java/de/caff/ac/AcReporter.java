// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac;

/** What the reader reports about a drawing. */
public interface AcReporter {

    /** One report: a warning, or plain information. */
    final class Message {
        private final String text;
        private final boolean warning;

        public Message(String text, boolean warning) {
            this.text = text;
            this.warning = warning;
        }

        public String getText() {
            return text;
        }

        public boolean isWarning() {
            return warning;
        }
    }
}
