/*
 * Fills the player's info fields from a finished tag lookup for one item, then replaces dialog 3
 * with dialog 2. Title and description come from the item; artist, album and genre come from the
 * TrackInfo.
 */
package com.mivorio.dev622020.app1016058;

final 
      class Audioplayer_1595094499_d121491a91_TrackTagsListener implements TrackInfoListener {

        Audioplayer_1595094499_d121491a91_TrackTagsListener(Audioplayer_1595094499_d121491a91
		self, AudioItem item) {
          this.self = self;
          this.item = item;
        }

        final Audioplayer_1595094499_d121491a91 self;
		final AudioItem item;

		@Override
        public final void onTrackInfo(TrackInfo trackInfo) {
          self.removeDialog(3);
          self.cleanUpOnPlaybackFinished();
          self.infoTitle = item.title;

          // A null TrackInfo sets the three tag fields to empty strings instead of copying them,
          // while infoExtra is emptied in both cases.
          if (trackInfo != null) {
            self.infoArtist = trackInfo.artist;
            self.infoAlbum = trackInfo.album;
            self.infoGenre = trackInfo.genre;
          } else {
            self.infoArtist = "";
            self.infoAlbum = "";
            self.infoGenre = "";
          }

          self.infoExtra = "";
          self.infoDescription = item.description;
          self.maybeConfigurePlaybackControls();
          self.trackInfoShown = true;
          self.sendFeedback();
          self.showDialog(2);
        }
      }
