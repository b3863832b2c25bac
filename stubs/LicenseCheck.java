// Stand-in for the licence verification, which is not part of this project: it always refuses
// (returns 1), so the MIDlet ends before any screen is made.
final class LicenseCheck {
  static int check(XmasCandy app) { return 1; }
}
