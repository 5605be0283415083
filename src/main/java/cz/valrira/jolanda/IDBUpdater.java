package cz.valrira.jolanda;

/**
 * Interface pro ucinnost, kterou vykonavat, kdyz se upgraduje, nebo vytvari databaze.
 *
 */
interface IDBUpdater {

		/**
		 * To co se udela pro vytvoreni tabulky.
		 */
		 void CreateTables();

		/**
		 * Dalsi upgrady podle novych verzi.
		 */
		 void Upgrade(int _currentVersion, int _newVersion);

}
