/*
 * Shows dialog 2 for an item without any tag lookup. It first removes dialog 3 and runs the
 * player's cleanup and feedback calls. It then sets the title and description from the item,
 * empties artist, album, genre and extra, and marks the track info as shown.
 */
package com.mivorio.dev622020.app1016058;

final 
      class Audioplayer_1595094499_d121491a91_TrackInfoFallbackRunnable implements Runnable {

        Audioplayer_1595094499_d121491a91_TrackInfoFallbackRunnable(Audioplayer_1595094499_d121491a91 self,
		AudioItem item) {
          this.self = self;
          this.item = item;
        }

        final Audioplayer_1595094499_d121491a91 self;
		final AudioItem item;

		@Override
        public final void run() {
          self.removeDialog(3);
          self.cleanUpOnPlaybackFinished();
          self.sendFeedback();

          self.infoTitle = item.title;
          self.infoArtist = "";
          self.infoAlbum = "";
          self.infoGenre = "";
          self.infoExtra = "";
          self.infoDescription = item.description;

          self.maybeConfigurePlaybackControls();
          self.trackInfoShown = true;
          self.showDialog(2);
        }
        }
